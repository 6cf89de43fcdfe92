// Stand-in for com.mojang.brigadier.suggestion.Suggestions (Brigadier): a list of completions.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private final List<Suggestion> suggestions;

    public Suggestions(List<Suggestion> suggestions) {
        this.suggestions = suggestions;
    }

    public List<Suggestion> getList() {
        return suggestions;
    }

    public boolean isEmpty() {
        return suggestions.isEmpty();
    }

    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(new Suggestions(List.of()));
    }

    /** All the texts, without duplicates, sorted case-insensitively. */
    public static Suggestions merge(Collection<Suggestions> all) {
        Map<String, Suggestion> byText = new LinkedHashMap<>();
        // Keeps the first suggestion of each text, unlike Brigadier, which removes only duplicates
        // equal in range, text and tooltip and widens all to one range.
        for (Suggestions s : all) for (Suggestion x : s.suggestions) byText.putIfAbsent(x.getText(), x);
        List<Suggestion> list = new ArrayList<>(byText.values());
        list.sort(Comparator.comparing(Suggestion::getText, String.CASE_INSENSITIVE_ORDER));
        return new Suggestions(list);
    }

    @Override
    public String toString() {
        return suggestions.toString();
    }
}
