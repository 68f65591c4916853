/*
 * Each run toggles the player's timeCurrentView between visible and hidden, using dialogShown as
 * the toggle flag; a null view makes it a no-op.
 */
package quadafen.music.classic;

final class BlinkRunnableAlt implements Runnable {
    final Audio66963 player;

    BlinkRunnableAlt(Audio66963 audio) {
        player = audio;
    }

    public final void run() {
        if(player.timeCurrentView == null){
            return;
        } else {
            if(player.dialogShown) {
                // 0 and 4 are View.VISIBLE and View.INVISIBLE; INVISIBLE keeps the layout slot, so
                // the blink moves nothing around it.
                player.timeCurrentView.setVisibility(0);
            } else {
                player.timeCurrentView.setVisibility(4);
            }
            player.dialogShown = !player.dialogShown;
            return;
        }
    }
}
