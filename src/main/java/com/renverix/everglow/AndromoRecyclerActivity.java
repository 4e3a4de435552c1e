package com.renverix.everglow;
// SKELETON: compiles only; the owner replaces this file.

public abstract class AndromoRecyclerActivity extends android.support.v7.app.AppCompatActivity {
    protected String[] getMenuActivityNames() { return new String[0]; }
}
