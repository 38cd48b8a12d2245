package com.dorbefen.locationmanager;

/**
 * One config option: its key and type code (see Settings).
 */
class Setting {
    final String key;
    final int type;

    Setting(String key, int type) {
        this.key = key;
        this.type = type;
    }
}
