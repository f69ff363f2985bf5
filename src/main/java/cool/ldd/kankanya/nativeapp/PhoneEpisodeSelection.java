/*
 * Finds the previous or next episode for a step of -1 or 1. The neighbour must be in range,
 * non-empty and different from current. Example: with ids {"a","b","c"}, current "b" and delta 1,
 * the result is 2. With "b" listed twice, or with delta 1 from "c", the result is -1.
 */
package cool.ldd.kankanya.nativeapp;

/** Returns the immediately adjacent index only for exactly one valid match. */
final class PhoneEpisodeSelection {
    static int adjacent(String[] ids, String current, int delta) {
        if (ids == null || current == null || current.isEmpty()
                || (delta != -1 && delta != 1)) return -1;
        int found = -1;
        for (int index = 0; index < ids.length; index++) {
            if (current.equals(ids[index])) {
                if (found >= 0) return -1;
                found = index;
            }
        }
        int target = found + delta;
        return found < 0 ? -1 : target < 0 || target >= ids.length || ids[target] == null
                || ids[target].isEmpty() || current.equals(ids[target]) ? -1 : target;
    }
}
