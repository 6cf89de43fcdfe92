// Stand-in for net.minecraft.commands.SharedSuggestionProvider (Minecraft 1.20.1): permission check and completion helpers.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public interface SharedSuggestionProvider {
    /** hasPermission */
    boolean m_6761_(int level);

    /** suggest(String[], builder): the values whose start, or a part after an '_', matches what was typed */
    static CompletableFuture<Suggestions> m_82967_(String[] values, SuggestionsBuilder builder) {
        String typed = builder.getRemainingLowerCase();
        for (String v : values) {
            if (matchesSubStr(typed, v.toLowerCase(Locale.ROOT))) builder.suggest(v);
        }
        return builder.buildFuture();
    }

    private static boolean matchesSubStr(String typed, String candidate) {
        int i = 0;
        while (!candidate.startsWith(typed, i)) {
            i = candidate.indexOf('_', i);
            if (i < 0) return false;
            i++;
        }
        return true;
    }
}
