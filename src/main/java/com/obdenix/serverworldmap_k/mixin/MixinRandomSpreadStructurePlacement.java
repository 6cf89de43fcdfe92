package com.obdenix.serverworldmap_k.mixin;

import com.obdenix.serverworldmap_k.core.StructureConfigManager;

import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Управление Spacing/Separation для конкретных структур или целых namespace.
 * Поддерживает как независимые, так и связанные со spacing настройки separation.
 */
@Mixin(RandomSpreadStructurePlacement.class)
public class MixinRandomSpreadStructurePlacement {

    /**
     * Exact-id settings win over namespace settings, and null means no override. Ids are expected
     * in the form namespace:path, because an id without ':' makes substring throw.
     */
    @Unique
    private StructureConfigManager.SpawnSettings serverWorldMap$getActiveSettings() {
        // The placement object itself is the map key, so only instances registered in
        // PLACEMENT_TO_ID are affected.
        String id = StructureConfigManager.PLACEMENT_TO_ID.get(this);
        if (id == null) return null;

        // 1. Ищем по точному ID
        StructureConfigManager.SpawnSettings s = StructureConfigManager.SPAWN_OVERRIDES.get(id);
        if (s != null) return s;

        // 2. Ищем по Namespace (fallback)
        String ns = id.substring(0, id.indexOf(':'));
        return StructureConfigManager.NAMESPACE_OVERRIDES.get(ns);
    }

    /**
     * Подменяет spacing размещения
     */
    @Inject(method = "spacing", at = @At("RETURN"), cancellable = true)
    private void onSpacing(CallbackInfoReturnable<Integer> cir) {
        StructureConfigManager.SpawnSettings settings = serverWorldMap$getActiveSettings();
        if (settings == null) return;

        // This starts from the original value, so even without any spacing settings the result is
        // still raised to at least 2.
        int newSpacing = cir.getReturnValue();

        // 1. Если задан конкретный спейсинг - используем его
        if (settings.customSpacing != null) {
            newSpacing = settings.customSpacing;
        }
        // 2. Иначе, если задан мультипликатор - вычисляем от дефолтного
        else if (settings.frequencyMultiplier > 0.0 && settings.frequencyMultiplier != 1.0) {
            // The multiplier divides: spacing 32 with 2.0 gives 16, and with 0.5 gives 64. The
            // cast truncates. A multiplier at or below zero, or exactly 1.0, leaves spacing
            // unchanged.
            newSpacing = (int) (cir.getReturnValue() / settings.frequencyMultiplier);
        }

        // Гарантируем, что spacing никогда не станет меньше 2
        cir.setReturnValue(Math.max(2, newSpacing));
    }

    /**
     * Подменяет separation (минимальное расстояние между структурами)
     */
    @Inject(method = "separation", at = @At("RETURN"), cancellable = true)
    private void onSeparation(CallbackInfoReturnable<Integer> cir) {
        StructureConfigManager.SpawnSettings settings = serverWorldMap$getActiveSettings();
        if (settings == null) return;

        // Логика Separation:
        // 1. Если задан ПРЯМОЙ separation - используем его.
        // 2. Если задан ЗАВИСИМЫЙ frequency_multiplier - вычисляем от исходного separation.

        int finalSeparation;

        // Приоритет 1: Прямой сепарейшн
        if (settings.customSeparation != null) {
            finalSeparation = settings.customSeparation;
        }
        // Приоритет 2: Зависимый мультипликатор
        else if (settings.frequencyMultiplier > 0.0 && settings.frequencyMultiplier != 1.0) {
            finalSeparation = (int) (cir.getReturnValue() / settings.frequencyMultiplier);
        }
        // Задан только spacing: исходный separation ограничиваем им ниже
        else if (settings.customSpacing != null) {
            finalSeparation = cir.getReturnValue();
        } else {
            // Если ничего не задано, выходим, не меняя значение.
            return;
        }

        // "Привязываем" separation к итоговому, уже смасштабированному спейсингу.
        // Вызываем spacing() внутри обработчика separation(), чтобы получить уже модифицированное значение.
        RandomSpreadStructurePlacement self = (RandomSpreadStructurePlacement) (Object) this;
        // Spacing is at least 2 here, so spacing minus one is at least 1 and the clamp range below
        // is never empty. For example, separation 8 with spacing 5 becomes 4.
        int modifiedSpacing = self.m_205003_(); // Вызываем spacing() у самого себя

        // Гарантируем, что separation не больше modifiedSpacing - 1 и не опускается ниже 1.
        finalSeparation = Math.max(1, Math.min(finalSeparation, modifiedSpacing - 1));

        // Устанавливаем итоговое безопасное значение
        cir.setReturnValue(finalSeparation);
    }
}
