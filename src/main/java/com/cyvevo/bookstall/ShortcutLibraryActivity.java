package com.cyvevo.bookstall;

/**
 * The library started by the launcher's "create shortcut" (forwarded by StartActivity with the
 * ACTION_CREATE_SHORTCUT intent): LibraryActivity in LibraryState.CREATE_SHORTCUT, which returns
 * the shortcut of the chosen book as its result. A class of its own so that the manifest can give
 * it its own task and entry.
 */
public class ShortcutLibraryActivity extends LibraryActivity {
}
