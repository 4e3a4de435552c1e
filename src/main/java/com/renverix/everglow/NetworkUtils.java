package com.renverix.everglow;
// SKELETON: compiles only; the owner replaces this file.

public final class NetworkUtils {
    static boolean isAvailable() { return false; }
}
