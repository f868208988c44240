/*
 * Normalizes phone input to a plus sign followed by digits, using "+249" as the default prefix for
 * local forms. Returns empty when the input is invalid. validation builds on normalize to give an
 * error code for the login form, and failure maps HTTP statuses to error codes.
 */
package com.melvenex.hotspot;

final class LoginRules {
    static String normalize(String raw) {
        // Null or input longer than 40 characters gives "", the same result as an invalid number.
        if (raw == null || raw.length() > 40) return "";
        StringBuilder out = new StringBuilder();
        for (char c : raw.toCharArray()) {
            // Arabic-Indic digits (U+0660 to U+0669) and Extended Arabic-Indic digits (U+06F0 to
            // U+06F9) become ASCII, so U+0665 gives '5'.
            if (c >= 0x0660 && c <= 0x0669) c = (char) ('0' + c - 0x0660);
            if (c >= 0x06f0 && c <= 0x06f9) c = (char) ('0' + c - 0x06f0);
            if (!Character.isWhitespace(c) && !Character.isSpaceChar(c) && c != '(' && c != ')' && c != '-')
                out.append(c);
        }
        String value = out.toString();
        // For example, "0912345678" and "912345678" both become "+249912345678", and "0044..."
        // becomes "+44...".
        if (value.startsWith("00")) value = "+" + value.substring(2);
        else if (value.matches("0[0-9]{9}")) value = "+249" + value.substring(1);
        else if (value.matches("[0-9]{9}")) value = "+249" + value;
        else if (!value.startsWith("+")) value = "+" + value;
        if (!value.matches("\\+[1-9][0-9]{7,14}")) return "";
        // "+249" numbers need exactly nine more digits, with the first one nonzero.
        if (value.startsWith("+249") && !value.matches("\\+249[1-9][0-9]{8}")) return "";
        return value;
    }
    static String validation(String phone, String password) {
        if (normalize(phone).isEmpty()) return "PHONE";
        if (password == null || password.isEmpty()) return "PASSWORD_REQUIRED";
        // Counts code points, so a surrogate pair counts as one character.
        int length = password.codePointCount(0, password.length());
        return length >= 12 && length <= 128 ? "" : "PASSWORD_LENGTH";
    }
    static String failure(int status, boolean register) {
        if (status == 401 || status == 403) return "CREDENTIALS";
        if (status == 409 && register) return "EXISTS";
        if (status == 400) return "INVALID";
        if (status == 429) return "RATE";
        // Other statuses below 500 give NETWORK, including 409 when not registering.
        return status >= 500 ? "SERVER" : "NETWORK";
    }
}
