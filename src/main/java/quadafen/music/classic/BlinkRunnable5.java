/*
 * Each run flips the player's current-time view between shown and hidden, one blink step per call;
 * it does nothing while that view is null.
 */
package quadafen.music.classic;

final class BlinkRunnable5 implements Runnable {
    final Audio66957 player;

    BlinkRunnable5(Audio66957 audio) {
        player = audio;
    }

    public final void run() {
        if(player.timeCurrent == null)
        {
            return;
        } else {
            // 0 is View.VISIBLE and 4 is View.INVISIBLE, which keeps the view's layout space so
            // nearby views do not shift while it blinks.
            if(player.blinkVisible) {
                player.timeCurrent.setVisibility(0);
            } else {
                player.timeCurrent.setVisibility(4);
            }
            player.blinkVisible = !player.blinkVisible;
            return;
        }
    }
}
