package com.renverix.everglow;
// SKELETON: compiles only; the owner replaces this file.

public final class ShareIntents {
    static android.content.Intent create(android.app.Activity activity) { return new android.content.Intent(); }
}
