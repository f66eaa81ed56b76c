/*
 * Shows the track info dialog for one audio item using only its title and description. It clears
 * every other field and cancels both info tasks first, so no pending lookup can fill them in
 * later.
 */
package com.fenvetor.alabama;

final class Radio132269$17 implements Runnable {
    final Radio132269 radio132269;
    final AudioItem item;

    Radio132269$17(Radio132269 radio132269, AudioItem audioItem) {
        this.radio132269 = radio132269;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio132269.removeDialog(3);
        this.radio132269.cancelGetTrackInfoTask();
        this.radio132269.cancelGetShoutcastInfoTask();
        this.radio132269.trackInfoTitle = this.item.title;
        this.radio132269.trackInfoArtist = "";
        this.radio132269.trackInfoAlbum = "";
        this.radio132269.trackInfoYear = "";
        this.radio132269.trackInfoShoutcast = "";
        this.radio132269.trackInfoDescription = this.item.description;
        this.radio132269.setTrackInfoDialogContent();
        this.radio132269.showingTrackInfo = true;
        this.radio132269.showDialog(2);
    }
}
