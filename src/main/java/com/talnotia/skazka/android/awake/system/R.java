package com.talnotia.skazka.android.awake.system;

public final class R {
    private R() {}
}
