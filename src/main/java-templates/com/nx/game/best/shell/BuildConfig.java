package com.nx.game.best.shell;

public final class BuildConfig {
    /** The flavour: true in the Tencent store build (mvn -Dysdk=true), false by default. */
    public static final boolean ISYSDK = ${ysdk};
}
