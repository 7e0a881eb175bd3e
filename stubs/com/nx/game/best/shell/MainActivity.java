package com.nx.game.best.shell;

import android.app.Activity;

/** Stand-in for the game's own screen, which is not in this source: it only opens. */
public class MainActivity extends Activity {
}
