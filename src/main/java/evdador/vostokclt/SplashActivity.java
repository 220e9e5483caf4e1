package evdador.vostokclt;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class SplashActivity extends Activity {
    /**
     * Passes left to spin. anim_load lowers it after each pass, so the start value 1 gives exactly
     * one pass: 1 becomes 0 and end_anim runs.
     */
    int Nload = 1;

    ImageView load;
    FrameLayout logo_img;
    LinearLayout logo_name;
    LinearLayout copyrightBlock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        load = (ImageView)findViewById(R.id.load);
        logo_img = (FrameLayout)findViewById(R.id.logo_img);
        logo_name = (LinearLayout)findViewById(R.id.logo_name);
        copyrightBlock = (LinearLayout)findViewById(R.id.cop);

        new CountDownTimer(500, 500) {
            public void onTick(long millisUntilFinished) {}
            public void onFinish() {
                anim_load();
            }
        }.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(0,0); //затираем старую форму
    }

    void anim_load(){
        // With a single value the animator runs from the current rotation to 360. Resetting the
        // rotation to 0 at the end of a pass is what lets the next pass turn a full circle again
        // rather than stay at 360.
        ObjectAnimator anim = ObjectAnimator.ofFloat(load, "rotation", 360f);
        anim.setDuration(3000);

        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                load.setRotation(0);
                Nload--;
                if(Nload > 0) {
                    anim_load();
                }else{
                    end_anim();
                }
            }
        });
        anim.start();
    }

    void end_anim(){
        ObjectAnimator anim = ObjectAnimator.ofFloat(logo_name, "Alpha", 0);
        anim.setDuration(200).start();
        ObjectAnimator.ofFloat(copyrightBlock, "Alpha", 0).setDuration(200).start();

        ObjectAnimator.ofFloat(logo_img, "ScaleX", 0f).setDuration(200).start();
        // All four animators last 200 ms and only this one carries a listener, so start_main runs
        // once, when the shrink is done.
        anim = ObjectAnimator.ofFloat(logo_img, "ScaleY", 0f);
        anim.setDuration(200);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                start_main();
            }
        });
        anim.start();
    }

    void start_main(){
        Intent intent = new Intent();
        intent.setClass(SplashActivity.this, MainActivity.class);
        startActivity(intent);
        // Finishing the splash after starting MainActivity takes it off the back stack, so Back
        // from the main screen does not return here.
        SplashActivity.this.finish();
    }
}
