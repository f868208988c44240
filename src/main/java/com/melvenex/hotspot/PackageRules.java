/*
 * Turns text entered for a package into bounded longs and into router duration and rate strings.
 * Bad input raises IllegalArgumentException, and parsing or exact arithmetic can also throw
 * NumberFormatException or ArithmeticException.
 */
package com.melvenex.hotspot;

final class PackageRules {
    static long whole(String text, long max, boolean empty){ if(text.trim().isEmpty()&&empty)return 0; long value=Long.parseLong(text.trim()); if(value<0||value>max)throw new IllegalArgumentException("Value out of range"); return value; }
    /**
     * "1.5" with units 1024 gives 1536. longValueExact throws if any fraction remains, for example
     * 0.0001 × 1000.
     */
    static long scaled(String text, long units, long maximum){ if(text.trim().isEmpty())return 0; java.math.BigDecimal value=new java.math.BigDecimal(text.trim()); if(value.signum()<0)throw new IllegalArgumentException("Negative value"); java.math.BigDecimal scaled=value.multiply(java.math.BigDecimal.valueOf(units)); long result=scaled.longValueExact(); if(result>maximum)throw new IllegalArgumentException("Value too large"); return result; }
    /**
     * The unit index runs from 0 (minutes) to 5 (365-day years), and the amount must be 0 to 3650.
     */
    static long duration(String amount, int unit){ long[] units={60,3600,86400,604800,2592000,31536000}; return Math.multiplyExact(whole(amount,3650,false),units[unit]); }
    /**
     * Picks the largest unit that divides evenly: 7200 gives "2h", 90 gives "90s" and 604800 gives
     * "7d".
     */
    static String routerTime(long seconds){ if(seconds==0)return "0s"; if(seconds%86400==0) return (seconds/86400)+"d"; if(seconds%3600==0) return (seconds/3600)+"h"; if(seconds%60==0) return (seconds/60)+"m"; return seconds+"s"; }
    static String rate(long download,long upload){ return download==0&&upload==0 ? "" : download+"/"+upload; }
    /**
     * The calendar mode counts whole days, while the other mode uses seconds as given.
     */
    static long wall(boolean calendar,long seconds,long days){ return calendar?Math.multiplyExact(days,86400L):seconds; }
}
