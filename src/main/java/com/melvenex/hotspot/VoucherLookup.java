/*
 * Builds the exact-name query for /ip/hotspot/user/print and sorts the rows it returns back under
 * the names that were asked for.
 */
package com.melvenex.hotspot;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class VoucherLookup {
    /** One ?name= word per name, then "?#" with one "|" per extra name to OR them on the stack. */
    static String[] query(List<String> names) {
        List<String> words = new ArrayList<>();
        for (String name : names) words.add("?name=" + name);
        if (names.size() > 1) words.add("?#" + "|".repeat(names.size() - 1));
        return words.toArray(new String[0]);
    }

    /** Every requested name is a key; rows naming anything else are left out. */
    static Map<String, List<Map<String, String>>> group(List<String> names, List<Map<String, String>> rows) {
        Map<String, List<Map<String, String>>> grouped = new LinkedHashMap<>();
        for (String name : names) grouped.put(name, new ArrayList<>());
        for (Map<String, String> row : rows) {
            List<Map<String, String>> matches = grouped.get(row.get("name"));
            if (matches != null) matches.add(row);
        }
        return grouped;
    }
}
