/*
 * Immutable page and slot index pair that BCState attaches to connection handlers.
 */
package com.dalvinia.trainer.playback;

class HandlerId {
    public HandlerId(int page_id, int url_id) {
        _page_id = page_id;
        _url_id = url_id;
    }

    final int _page_id;
    final int _url_id;
}
