/*
 * Drives the main screen of a Wi-Fi connected locator device and its local event journal.
 * jk.getInstance().init must run before any jk.vm() or jk.er() call. Device callbacks from jk.vm()
 * update the shared flags isWFConnect, isPRIBORConnect, isBEEP and HZ, then call upd_interface,
 * which uses intS to pick one of four screen states. Detections and operator events go through
 * jk.er(); unsaved events raise the badge and open the message panel, where each is saved with a
 * note or dropped. Time and mode commands are confirmed in dialogs and paired with a PingTask
 * check, and GpsService broadcasts supply the coordinates stamped on new events.
 */
package evdador.vostokclt;

import evdador.vostokclt.jk.jk;
import evdador.vostokclt.jk.reg.EventData;
import evdador.vostokclt.jk.vostok.IVostokMngListener;
import evdador.vostokclt.jk.vostok.VostokData;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MainActivity extends AppCompatActivity {

    /**
     * Seven signal-bar segments; level_signal dims all of them to 0.3 alpha, then lights the first
     * L.
     */
    LinearLayout l1, l2, l3, l4, l5, l6, l7;
    /**
     * i0 and i4 start off-screen (translationY -500 and +500) and are slid in and out by
     * viewTOPBUT; upd_interface toggles i1, i2 and i3 per state.
     */
    LinearLayout i0, i1, i2, i3, i4;
    LinearLayout mess_all, mess_back, mess_layout, events_layout, jur_all;
    LinearLayout k_event, k_jurnal, k_ignor, k_add;
    LinearLayout root_layout;
    ListView list;
    TextView textBAT, textWF, textHZ, textINFO, textDemo, textFPS, textGPS, textTime, events_text, mess_text1, mess_text2, mess_text3;
    ImageView imgBAT, imgWF, imgIND, imgFPS;
    EditText editText;
    Boolean isPRIBORConnect = false;
    Boolean isDemo = false;
    Boolean isWFConnect = false;
    Boolean isBEEP = false;
    /**
     * Becomes true on entering the search state and false once the no-link state takes over. It
     * picks "НЕТ ДАННЫХ" over "ПОДКЛЮЧЕНИЕ...", adds the 3 s delay before "НЕТ СВЯЗИ", and makes
     * the connect and error sounds play once per connect and disconnect.
     */
    Boolean isWASConnect = false;
    /**
     * Holds 13, 22 or 10, where 10 is displayed as "SG"; it starts at 13 until the device reports
     * a mode.
     */
    int HZ = 13;
    /**
     * Last device clock received; SS is compared with each packet to detect a new second, and
     * HH:MM seed the time picker in k_time.
     */
    int HH = 0, MM = 0, SS = 0;
    /**
     * While true, further beep requests are dropped; playSound clears it 1 s after a beep starts.
     */
    Boolean isSound = false;
    /**
     * Current screen state: 0 before the first update, 1 no Wi-Fi link, 2 no device data, 3
     * searching, 4 alarm. Each upd_interface branch redraws only when it changes this value, so
     * repeated callbacks in the same state cost nothing.
     */
    int intS = 0;
    boolean isTOPBUT = false;
    /**
     * Stay 0 without a fix; events stamped with 0 coordinates are then shown as "NO GPS" and
     * cannot be opened on the map.
     */
    double latitude = 0, longitude = 0;
    ImageView imgError;
    /**
     * The picker has no seconds field, so a picked time is always sent with 0 seconds.
     */
    TimePickerDialog.OnTimeSetListener myCallBack = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            dialogChangeTime(hourOfDay, minute, 0);
        }
    };
    boolean GPSisOK = false;
    PingTask pingTask;
    /**
     * Registered by initialGps for the "GpsService" action. When the fix is not OK the coordinates
     * are forced to 0 so new events never carry a stale position.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            GPSisOK = intent.getBooleanExtra("GPSisOK", false);

            latitude = intent.getDoubleExtra("latitude", 0);
            longitude = intent.getDoubleExtra("longitude", 0);

            if (!GPSisOK) {
                latitude = 0;
                longitude = 0;
                textGPS.setText("NO GPS");
                textGPS.setTextColor(Color.parseColor("#ff0000"));
            } else {
                textGPS.setText("GPS OK");
                textGPS.setTextColor(Color.parseColor("#2abd13"));
            }


        }
    };
    /**
     * Up to 3 simultaneous streams; beep, error and connect hold the sound ids from loadSound, or
     * -1 if the asset was missing, which playSound then skips.
     */
    SoundPool mSoundPool;
    AssetManager assets;
    int beep, error, connect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // Keeps the screen on while this activity is visible so the alarm state stays in view.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mSoundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
        assets = getAssets();
        beep = loadSound("beep.mp3");
        error = loadSound("error.mp3");
        connect = loadSound("connect.mp3");

        textBAT = (TextView) findViewById(R.id.textBAT);
        textWF = (TextView) findViewById(R.id.textWF);
        textINFO = (TextView) findViewById(R.id.textINFO);
        textHZ = (TextView) findViewById(R.id.textHZ);
        textDemo = (TextView) findViewById(R.id.textDemo);
        textFPS = (TextView) findViewById(R.id.textFPS);
        textGPS = (TextView) findViewById(R.id.textGPS);
        textTime = (TextView) findViewById(R.id.textTime);


        root_layout = (LinearLayout) findViewById(R.id.root_layout);
        k_jurnal = (LinearLayout) findViewById(R.id.k_jurnal);
        k_event = (LinearLayout) findViewById(R.id.k_event);

        l1 = (LinearLayout) findViewById(R.id.l1);
        l2 = (LinearLayout) findViewById(R.id.l2);
        l3 = (LinearLayout) findViewById(R.id.l3);
        l4 = (LinearLayout) findViewById(R.id.l4);
        l5 = (LinearLayout) findViewById(R.id.l5);
        l6 = (LinearLayout) findViewById(R.id.l6);
        l7 = (LinearLayout) findViewById(R.id.l7);

        i0 = (LinearLayout) findViewById(R.id.i0);
        i1 = (LinearLayout) findViewById(R.id.i1);
        i2 = (LinearLayout) findViewById(R.id.i2);
        i3 = (LinearLayout) findViewById(R.id.i3);
        i4 = (LinearLayout) findViewById(R.id.i4);

        mess_all = (LinearLayout) findViewById(R.id.mess_all);
        mess_back = (LinearLayout) findViewById(R.id.mess_back);
        mess_layout = (LinearLayout) findViewById(R.id.mess_layout);
        events_layout = (LinearLayout) findViewById(R.id.events_layout);
        events_text = (TextView) findViewById(R.id.events_text);
        mess_text1 = (TextView) findViewById(R.id.mess_text1);
        mess_text2 = (TextView) findViewById(R.id.mess_text2);
        mess_text3 = (TextView) findViewById(R.id.mess_text3);
        k_ignor = (LinearLayout) findViewById(R.id.k_ignor);
        k_add = (LinearLayout) findViewById(R.id.k_add);
        jur_all = (LinearLayout) findViewById(R.id.jur_all);
        list = (ListView) findViewById(R.id.list);


        imgWF = (ImageView) findViewById(R.id.imgWF);
        imgBAT = (ImageView) findViewById(R.id.imgBAT);
        imgIND = (ImageView) findViewById(R.id.imgIND);
        imgFPS = (ImageView) findViewById(R.id.imgFPS);
        imgError = (ImageView) findViewById(R.id.img_error);

        editText = (EditText) findViewById(R.id.editText);


        // Must come before the jk.vm() and jk.er() calls below, which use the initialised
        // singleton.
        jk.getInstance().init(this, this);

        jk.vm().addListener(new IVostokMngListener() {
            @Override
            public void onResultLevels(int FPS, int levelWiFi, int levelLink) {

                // levelLink picks the FPS colour: 0 red, 1 yellow, anything higher green.
                textFPS.setText("fps = " + String.valueOf(FPS));

                if (levelLink == 0) {
                    textFPS.setTextColor(Color.parseColor("#ff0000"));
                    imgFPS.setColorFilter(Color.parseColor("#ff0000"));
                } else if (levelLink == 1) {
                    textFPS.setTextColor(Color.parseColor("#eaff00"));
                    imgFPS.setColorFilter(Color.parseColor("#eaff00"));
                } else {
                    textFPS.setTextColor(Color.parseColor("#00982b"));
                    imgFPS.setColorFilter(Color.parseColor("#00982b"));
                }


                // A Wi-Fi level of 0 or below counts as no link; upd_interface then enters the
                // no-link path.
                if (levelWiFi > 0) isWFConnect = true;
                else isWFConnect = false;

                upd_WF(levelWiFi);
                upd_interface();
            }

            @Override
            public void onResultData(VostokData data) {
                // Tracks the detection flag edge: on a change from detecting to not detecting the
                // event filter timer in jk.er() is restarted.
                if (data.isDetectSignal()) isBEEP = true;
                else {
                    if (isBEEP == true) jk.er().restartFilterTimer();
                    isBEEP = false;
                }

                level_signal(data.getLevelSignal());
                upd_BAT(data.getLevelBat());

                // Called on every packet while detecting; playSound limits the beep to one start
                // per second.
                if (isBEEP) playSound(beep);

                // The clock text is rebuilt only when the seconds change. For example 9, 5, 7 is
                // padded to "09:05:07"; the error icon appears when that time is a minute or more
                // away from the phone clock.
                if (SS != data.getSeconds()) {
                    HH = data.getHours();
                    MM = data.getMinutes();
                    SS = data.getSeconds();

                    String H = "";
                    String M = "";
                    String S = "";

                    if (HH < 10) H = "0" + HH;
                    else H = "" + HH;
                    if (MM < 10) M = "0" + MM;
                    else M = "" + MM;
                    if (SS < 10) S = "0" + SS;
                    else S = "" + SS;

                    textTime.setText(H + ":" + M + ":" + S);

                    if (timeIsOK(H + ":" + M + ":" + S))
                        imgError.setVisibility(View.INVISIBLE);
                    else imgError.setVisibility(View.VISIBLE);
                }

                // Device mode to frequency: 1 is 13 Hz, 2 is 22 Hz, 3 is stored as 10 and shown as
                // "SG". Any other mode keeps the previous HZ. dialogChangeHZ uses the inverse
                // mapping.
                if (data.getDeviceMode() == 1) {
                    HZ = 13;
                } else if (data.getDeviceMode() == 2) {
                    HZ = 22;
                } else if (data.getDeviceMode() == 3) {
                    HZ = 10;
                }
                textHZ.setText(HZ + " Гц");
                if (HZ == 10) {
                    textHZ.setText("SG");
                }


                // Runs after the mode is read so that the alarm event text built in upd_interface
                // uses the current HZ.
                upd_interface();
            }

            @Override
            public void onResultLink(boolean stateLink) { // true - соединение есть

                if (stateLink) isPRIBORConnect = true;
                else isPRIBORConnect = false;

                upd_interface();
            }

            @Override
            public void onResultBeginSim() {
                isDemo = true;
                textDemo.setText("Демо-режим");

            }

            @Override
            public void onResultEndSim() {
                isDemo = false;
                textDemo.setText("Нажмите сюда, чтобы включить демо-режим");
                isPRIBORConnect = false;
                // Once the simulation ends, the link flag is cleared and the real device
                // connection is started again.
                jk.vm().start();
            }

        });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Rebuilds the list with the same arguments as upd_jur so that the clicked
                // position indexes the same ordering the adapter shows.
                ArrayList<EventData> arr = jk.er().getEvents(null, null, false);
                EventData e = arr.get(position);

                // Only when both coordinates are 0 is the event treated as having no position.
                if (e.getGps1() == 0 && e.getGps2() == 0)
                    send_toast("Нет координат GPS");
                else
                    showGeo((float) e.getGps1(), (float) e.getGps2(), dataToTime(e.getTimeDev()) + " " + dataToDate(e.getTimeDev()) + " - " + e.getEventName());
            }
        });

        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id) {
                dialogDelEve(pos);
                return true;
            }
        });

        k_event.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                dialogDelAllEve();
                return true;
            }
        });


        // Starts the device connection; its callbacks then drive the screen.
        jk.vm().start();


        // The top and bottom bars start hidden off-screen, the badge at scale 0 and the panels
        // invisible; later code only animates them back.
        i0.setTranslationY(-500);
        i4.setTranslationY(500);

        events_layout.setScaleX(0);
        events_layout.setScaleY(0);

        mess_all.setVisibility(View.INVISIBLE);
        jur_all.setVisibility(View.INVISIBLE);
        imgError.setVisibility(View.INVISIBLE);

        // Unsaved events left in the store from before bring the badge back at start-up.
        if (jk.er().getEventsNoSaveCount() > 0) add_events(true);

        upd_interface();


        // With permission already granted this starts GpsService at once; otherwise
        // onRequestPermissionsResult starts it after the user agrees.
        requestPermission_GPS(true);

        // Sets the event filter timeout to 10 000 ms; the timer is restarted when a detection
        // ends.
        jk.er().setFilterTimeOut(10 * 1000); //10 сек

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Only request 1001 (location) is handled, and only its first result is checked. Request
        // 1002 from requestPermission_EXT has no branch here.
        if (requestCode == 1001 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d("t24", "Первый раз разрешают доступ к GPS");
            initialGps();
        }
    }

    /**
     * Starts the GPS service and subscribes to its local broadcasts; mMessageReceiver is the only
     * listener, and onDestroy unregisters it.
     */
    void initialGps() {
        startService(new Intent(this, GpsService.class));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("GpsService"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * Maps a level to lit bars: L = 3 lights l1 to l3 and leaves l4 to l7 at 0.3; 0 or below
     * lights none, and 7 or more lights all.
     */
    void level_signal(int L) 
			{
				
				l1.setAlpha(0.3f);
				l2.setAlpha(0.3f);
				l3.setAlpha(0.3f);
				l4.setAlpha(0.3f);
				l5.setAlpha(0.3f);
				l6.setAlpha(0.3f);
				l7.setAlpha(0.3f);
				
				if(L>=1) l1.setAlpha(1);
				if(L>=2) l2.setAlpha(1);
				if(L>=3) l3.setAlpha(1);
				if(L>=4) l4.setAlpha(1);
				if(L>=5) l5.setAlpha(1);
				if(L>=6) l6.setAlpha(1);
				if(L>=7) l7.setAlpha(1);
				
				
			}

	
    /**
     * Chooses the screen state in priority order: no Wi-Fi, then no device data, then alarm, then
     * searching. Each branch redraws only if intS differs, so the method is safe to call on every
     * callback.
     */
    void upd_interface() {
        boolean goto2 = false;

        //Нет связи
        if (!isWFConnect) {
            // For example, in state 3 with isWASConnect true, Wi-Fi drops: a 3 s timer starts,
            // goto2 sends control on to show "НЕТ ДАННЫХ" as state 2, and after 3 s, if the link
            // is still down, the timer switches to state 1 "НЕТ СВЯЗИ" and plays the error sound.
            // If the link was never up, the timer has a 0 delay and the method returns at once.
            if (intS != 1) {


                int t = 0;
                // после потери связи сначала показывается "нет данных", а через 3 с - "нет связи"
                if (isWASConnect) {
                    t = 3000;
                    goto2 = true;
                }

                new CountDownTimer(t, t) {
                    public void onTick(long millisUntilFinished) {}
                    public void onFinish() {
                        // Rechecks the link when the timer fires, because Wi-Fi may have come back
                        // during the delay; in that case nothing changes.
                        if (!isWFConnect) {
                            intS = 1;

                            i1.setVisibility(LinearLayout.INVISIBLE); i2.setVisibility(LinearLayout.VISIBLE); i3.setVisibility(LinearLayout.INVISIBLE); viewTOPBUT(false); textINFO.setText("НЕТ СВЯЗИ");
                            textHZ.setAlpha(0.3f);
                            imgIND.setImageResource(R.drawable.c_error);
                            level_signal(0);
                            upd_BAT(-1);
                            if(!isDemo) textDemo.setText("Нажмите сюда, чтобы включить демо-режим");
                            // The error sound plays only when a working connection was lost, and
                            // clearing isWASConnect keeps it to one play per disconnect.
                            if (isWASConnect) playSound(error);
                            isWASConnect = false;

                        }
                    }
                }.start();



            }


            // Without the pending goto2 fall-through, a missing link ends here and the state is
            // left to the timer.
            if (!goto2) return;
        }


        //Нет связи с прибором
        if (!isPRIBORConnect || goto2) {
            // goto2 forces this branch even if the device flag is still set, so a dropped Wi-Fi
            // link shows "НЕТ ДАННЫХ" during the 3 s delay.
            if (intS != 2) {
                intS = 2;

                i1.setVisibility(LinearLayout.VISIBLE);
                i2.setVisibility(LinearLayout.INVISIBLE);
                i3.setVisibility(LinearLayout.VISIBLE);
                viewTOPBUT(true);

                if (isWASConnect) textINFO.setText("НЕТ ДАННЫХ");
                else textINFO.setText("ПОДКЛЮЧЕНИЕ...");

                textHZ.setAlpha(0.3f);
                imgIND.setImageResource(R.drawable.c_error);
                level_signal(0);
                if(!isDemo) textDemo.setText("");

            }
            return;
        }


        //Тревога!!!
        if (isBEEP) {
            // Entering the alarm state logs exactly one event per entry, labelled as a demo in
            // demo mode, with the current coordinates, and pulses the badge. Staying in state 4
            // across packets adds nothing more.
            if (intS != 4) {
                intS = 4;

                String tHZ = HZ + "Гц";
                if (HZ == 10) tHZ = "SG";

                EventData event;
                if (!isDemo) event = new EventData(0, getSystemData(), "00:00:00", "Объект не задан", "Детекция сигнала " + tHZ, "", true, latitude, longitude);
                else event = new EventData(0, getSystemData(), "00:00:00", "Объект не задан", "Демо " + tHZ, "", true, latitude, longitude);

                jk.er().addEvent(event);
                add_events(true);

                i1.setVisibility(LinearLayout.VISIBLE);
                i2.setVisibility(LinearLayout.INVISIBLE);
                i3.setVisibility(LinearLayout.VISIBLE);
                viewTOPBUT(true);
                textINFO.setText("ВНИМАНИЕ!");

                textHZ.setAlpha(1);
                imgIND.setImageResource(R.drawable.c_alarm);
                if(!isDemo) textDemo.setText("");
            }
        }
        //Поиск
        else
        {
            // Reached when Wi-Fi and the device are both up and nothing is detected; the connect
            // sound plays only on the first entry after a disconnect.
            if (intS != 3) {
                intS = 3;

                i1.setVisibility(LinearLayout.VISIBLE);
                i2.setVisibility(LinearLayout.INVISIBLE);
                i3.setVisibility(LinearLayout.VISIBLE);
                viewTOPBUT(true);
                textINFO.setText("ПРИБОР ПОДКЛЮЧЕН");

                textHZ.setAlpha(1);
                imgIND.setImageResource(R.drawable.c_normal);
                if(!isDemo) textDemo.setText("");
                if (!isWASConnect) playSound(connect);
                isWASConnect = true;

            }
        }
    }


    /**
     * isTOPBUT makes repeated calls with the same value do nothing, so animations are not
     * restarted. Showing starts immediately, while hiding waits 1 s before sliding the bars 500 px
     * out.
     */
    void viewTOPBUT(boolean v) {
        if ((isTOPBUT == false) && (v == true)) {
            isTOPBUT = true;
            ObjectAnimator anim = ObjectAnimator.ofFloat(i0, "translationY", 0);
            anim.setDuration(1000).setStartDelay(0);
            anim.start();

            anim = ObjectAnimator.ofFloat(i4, "translationY", 0);
            anim.setDuration(1000).setStartDelay(0);
            anim.start();

        }

        if ((isTOPBUT == true) && (v == false)) {
            isTOPBUT = false;
            ObjectAnimator anim = ObjectAnimator.ofFloat(i0, "translationY", -500);
            anim.setDuration(1000).setStartDelay(1000);
            anim.start();

            anim = ObjectAnimator.ofFloat(i4, "translationY", 500);
            anim.setDuration(1000).setStartDelay(1000);
            anim.start();

        }
    }


    /**
     * Text shows the percentage only for 0..100 and "NO" otherwise. The icon steps at
     * 90/80/60/40/20/0, so 85 gives bat80; -1, which upd_interface passes on link loss, gives
     * batno.
     */
    void upd_BAT(int percent) {

        if (percent >= 0 && percent <= 100) textBAT.setText(percent + "%");
        else textBAT.setText("NO");

        if (percent > 90) imgBAT.setImageResource(R.drawable.bat100);
        else if (percent > 80) imgBAT.setImageResource(R.drawable.bat80);
        else if (percent > 60) imgBAT.setImageResource(R.drawable.bat60);
        else if (percent > 40) imgBAT.setImageResource(R.drawable.bat40);
        else if (percent > 20) imgBAT.setImageResource(R.drawable.bat20);
        else if (percent > 0) imgBAT.setImageResource(R.drawable.bat0);
        else if (percent == -1) imgBAT.setImageResource(R.drawable.batno);
    }

    /**
     * 0 or below shows "NO" and the no-signal icon; otherwise 65 gives "65%" and wf75, since each
     * icon covers a 20-point band above 20.
     */
    void upd_WF(int percent) {

        if (percent > 0 && percent <= 100) {
            textWF.setText(percent + "%");
        } else textWF.setText("NO");

        if (percent > 80) imgWF.setImageResource(R.drawable.wf100);
        else if (percent > 60) imgWF.setImageResource(R.drawable.wf75);
        else if (percent > 40) imgWF.setImageResource(R.drawable.wf50);
        else if (percent > 20) imgWF.setImageResource(R.drawable.wf25);
        else if (percent > 0) imgWF.setImageResource(R.drawable.wf0);
        else imgWF.setImageResource(R.drawable.wfno);

    }

    /**
     * Non-beep sounds play on every call. A beep is played only when no beep started within the
     * last second, which keeps per-packet detection callbacks from stacking sounds. Ids of 0 or
     * below are skipped, including the -1 from a missing asset.
     */
    protected void playSound(int sound) {

        if (sound != beep) {if (sound > 0) mSoundPool.play(sound, 1, 1, 10, 0, 1);}

        if (isSound == false) {
            if (sound == beep) {

                isSound = true;

                if (sound > 0) mSoundPool.play(sound, 1, 1, 10, 0, 1);

                new CountDownTimer(1000, 1000) {
                    public void onTick(long millisUntilFinished) {}
                    public void onFinish() {isSound = false;}
                }.start();

            }
        }
    }


    /**
     * Returns the SoundPool id, or -1 when the asset cannot be opened; the descriptor is closed
     * after load() because the pool no longer needs it.
     */
    private int loadSound(String fileName) {
        AssetFileDescriptor afd;
        try {
            afd = assets.openFd(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("t24", "Нет файла *.mp3");
            return -1;
        }
        int id = mSoundPool.load(afd, 1);
        try {
            afd.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return id;
    }


    /**
     * Flashes the button to 0.3 alpha for 50 ms and back after 100 ms, then opens the journal.
     */
    public void k_jurnal(View view) {
        ObjectAnimator anim = ObjectAnimator.ofFloat(k_jurnal, "Alpha", 0.3f);
        anim.setDuration(50);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ObjectAnimator anim = ObjectAnimator.ofFloat(k_jurnal, "Alpha", 1);
                anim.setDuration(50).setStartDelay(100);
                anim.start();
            }
        });
        anim.start();

        show_jur(true);
    }

    public void k_event(View view) {
        ObjectAnimator anim = ObjectAnimator.ofFloat(k_event, "Alpha", 0.3f);
        anim.setDuration(50);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ObjectAnimator anim = ObjectAnimator.ofFloat(k_event, "Alpha", 1);
                anim.setDuration(50).setStartDelay(100);
                anim.start();
            }
        });
        anim.start();

        // Shows only the first unsaved event; a coordinate of 0 on either axis marks it as having
        // no GPS. With no unsaved events the user is offered a new operator event instead.
        if (jk.er().getEventsNoSaveCount() > 0) {
            ArrayList<EventData> arr = jk.er().getEventsNoSave();
            EventData e = arr.get(0);
            boolean isGPS = true;
            if (e.getGps1() == 0 || e.getGps2() == 0) isGPS = false;

            show_mess(true, dataToTime(e.getTimeDev()) + " " + dataToDate(e.getTimeDev()), e.getEventName(), isGPS);
        } else dialogNoEvents();

    }

    /**
     * Expects at least one unsaved event, which the panel being open implies. It rebuilds the
     * first one with the same id and fields, the note typed in editText, and false for the flag
     * that new events are created with as true, then stores it through updateEvent.
     */
    public void k_add(View view) {
        EventData e = jk.er().getEventsNoSave().get(0);
        EventData newe = new EventData(e.getId(), e.getTimeDev(), e.getTimeVostok(), e.getObjName(), e.getEventName(), editText.getText().toString(), false, e.getGps1(), e.getGps2());
        jk.er().updateEvent(newe);

        show_mess(false, "", "", false);

        send_toast("Событие занесено в журнал");

        // The dimmed button signals the press; show_mess restores it to full alpha the next time
        // the panel opens.
        k_add.setAlpha(0.2f);
        // With add false the count is refreshed and the badge shrinks away only once no unsaved
        // events remain.
        add_events(false);
        //Скрыть клавиатуру
        View view2 = this.getCurrentFocus();
        if (view2 != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Drops the first unsaved event from the store by id, with no note kept.
     */
    public void k_ignor(View view) {
        ArrayList<EventData> arr = jk.er().getEventsNoSave();
        EventData e = arr.get(0);

        jk.er().deleteEvent(e.getId());
        show_mess(false, "", "", false);

        k_ignor.setAlpha(0.2f);
        add_events(false);
        //Скрыть клавиатуру
        View view2 = this.getCurrentFocus();
        if (view2 != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The simulation can only start while no real Wi-Fi link exists and no demo is already
     * running.
     */
    public void k_demo(View view) {
        if (!isDemo) if (!isWFConnect) jk.vm().startDemo();
    }

    /**
     * Showing resets the panel (empty note, full-alpha buttons) and slides it in from -2000 px
     * over 200 ms while the backdrop fades to 0.5. Hiding slides it out to +2000 px after 200 ms;
     * mess_all stays visible, but the backdrop fades to 0 and stops taking clicks.
     */
    void show_mess(boolean show, String time, String eve, boolean gps) {
        if (show) {
            mess_back.setAlpha(0);
            mess_layout.setTranslationX(-2000);
            mess_all.setVisibility(View.VISIBLE);

            mess_back.setClickable(true);
            k_add.setAlpha(1);
            k_ignor.setAlpha(1);

            mess_text1.setText(time);
            mess_text2.setText(eve);
            editText.setText("");
            if (gps) mess_text3.setText("Позиция GPS: есть");
            else mess_text3.setText("Позиция GPS: нет");

            ObjectAnimator.ofFloat(mess_back, "Alpha", 0.5f).setDuration(1000).start();
            ObjectAnimator.ofFloat(mess_layout, "TranslationX", 0).setDuration(200).start();

        } else {
            mess_back.setClickable(false);

            ObjectAnimator.ofFloat(mess_back, "Alpha", 0f).setDuration(1000).start();
            ObjectAnimator anim = ObjectAnimator.ofFloat(mess_layout, "TranslationX", 2000);
            anim.setDuration(200).setStartDelay(200);
            anim.start();
        }
    }

    /**
     * Shares mess_all and mess_back with the message panel; mess_layout is parked off-screen so
     * only the journal slides in, over a nearly opaque 0.95 backdrop. The list is refreshed on
     * both show and hide.
     */
    void show_jur(boolean show) {
        upd_jur();

        if (show) {
            jur_all.setVisibility(View.VISIBLE);
            mess_all.setVisibility(View.VISIBLE);
            mess_back.setAlpha(0);
            jur_all.setTranslationX(-2000);
            mess_layout.setTranslationX(-2000);

            mess_back.setClickable(true);

            ObjectAnimator.ofFloat(mess_back, "Alpha", 0.95f).setDuration(1000).start();
            ObjectAnimator.ofFloat(jur_all, "TranslationX", 0).setDuration(200).start();

        } else {

            mess_back.setClickable(false);

            ObjectAnimator.ofFloat(mess_back, "Alpha", 0f).setDuration(1000).start();
            ObjectAnimator anim = ObjectAnimator.ofFloat(jur_all, "TranslationX", 2000);
            anim.setDuration(200).setStartDelay(200);
            anim.start();
        }
    }

    /**
     * Builds a new adapter over a fresh snapshot on each call, so list positions match the store
     * only until it changes again. Rows are recycled through convertView.
     */
    void upd_jur() {

        ArrayList<EventData> arr = jk.er().getEvents(null, null, false);

        ListAdapter adapter = new ArrayAdapter<EventData>(this, R.layout.list_item, arr) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.list_item, null);
                }
                TextView jur_test1 = (TextView) convertView.findViewById(R.id.jur_test1);
                TextView jur_test2 = (TextView) convertView.findViewById(R.id.jur_test2);
                TextView jur_test3 = (TextView) convertView.findViewById(R.id.jur_test3);
                TextView jur_test4 = (TextView) convertView.findViewById(R.id.jur_test4);
                TextView jur_test5 = (TextView) convertView.findViewById(R.id.jur_test5);


                jur_test1.setText(dataToTime(arr.get(position).getTimeDev()));
                jur_test2.setText(dataToDate(arr.get(position).getTimeDev()));
                jur_test3.setText(arr.get(position).getEventName());
                jur_test4.setText(arr.get(position).getDescUser());
                // An empty note is replaced by "Примечаний нет"; GPS is marked present only when
                // both coordinates are non-zero.
                if (arr.get(position).getDescUser().equals("")) jur_test4.setText("Примечаний нет");
                if (arr.get(position).getGps1() != 0 && arr.get(position).getGps2() != 0) {
                    jur_test5.setTextColor(Color.parseColor("#2abd13"));
                    jur_test5.setText("GPS");
                } else {
                    jur_test5.setTextColor(Color.parseColor("#ff0000"));
                    jur_test5.setText("NO GPS");
                }

                return convertView;
            }
        };


        list.setAdapter(adapter);

    }

    /**
     * add true pulses the badge to half scale and back to 1, which also makes it visible from
     * scale 0; add false only hides it once the unsaved count reaches 0.
     */
    void add_events(boolean add) {

        int events = (int) jk.er().getEventsNoSaveCount();
        events_text.setText("" + events);


        if (add) {
            ObjectAnimator anim = ObjectAnimator.ofFloat(events_layout, "ScaleX", 0.5f);
            anim.setDuration(100).start();
            anim = ObjectAnimator.ofFloat(events_layout, "ScaleY", 0.5f);
            anim.setDuration(100);
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    ObjectAnimator anim = ObjectAnimator.ofFloat(events_layout, "ScaleX", 1);
                    anim.setDuration(100).start();
                    ObjectAnimator.ofFloat(events_layout, "ScaleY", 1).setDuration(100).start();
                }
            });
            anim.start();
        } else {
            if (events == 0) {
                ObjectAnimator.ofFloat(events_layout, "ScaleX", 0).setDuration(200).start();
                ObjectAnimator.ofFloat(events_layout, "ScaleY", 0).setDuration(200).start();
            }
        }


    }


    public void k_close_jur(View view) {
        show_jur(false);
    }

    public void k_menu_jur(View view) {
        dialogMenuJur();
    }

    /**
     * Opens a geo: URI that queries "lat,lon(name)" so the pin carries the event label, and
     * restricts the intent to the maps application package. If no activity can handle it, a toast
     * is shown instead.
     */
    void showGeo(float lat, float lon, String name) {

        Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + lat + "," + lon + "(" + name + ")");

        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");

        if (mapIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(mapIntent);
        } else send_toast("Нет Google карт");

    }

    /**
     * Ignored without a Wi-Fi link or in demo mode. Choosing the frequency already in use opens no
     * dialog; "SG" is passed on as 10.
     */
    public void k_hz(View view) {

        if (!isWFConnect || isDemo) return;
        final String[] mHzNames = {"13 Гц", "22 Гц", "SG"};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Частота трансмиттера:");
        builder.setItems(mHzNames, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    if (HZ != 13) dialogChangeHZ(13);

                }
                if (item == 1) {
                    if (HZ != 22) dialogChangeHZ(22);
                }
                if (item == 2) {
                    if (HZ != 10) dialogChangeHZ(10);
                }
            }
        });
        builder.setNeutralButton("Отмена", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();

        alert.show();

        ObjectAnimator anim = ObjectAnimator.ofFloat(textHZ, "ScaleX", 0.5f);
        anim.setDuration(50).start();
        anim = ObjectAnimator.ofFloat(textHZ, "ScaleY", 0.5f);
        anim.setDuration(50);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ObjectAnimator anim = ObjectAnimator.ofFloat(textHZ, "ScaleX", 1);
                anim.setDuration(50).start();
                ObjectAnimator.ofFloat(textHZ, "ScaleY", 1).setDuration(50).start();
            }
        });
        anim.start();

    }

    /**
     * The picker starts at the last device time; the neutral button instead proposes the phone's
     * current time, seconds included. In demo mode only a toast is shown.
     */
    public void k_time(View view) {
        if (isWFConnect && !isDemo) {

            TimePickerDialog dialog = new TimePickerDialog(this, myCallBack, HH, MM, true);
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Время устройства", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    dialogChangeTime(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), Calendar.getInstance().get(Calendar.MINUTE), Calendar.getInstance().get(Calendar.SECOND));
                }
            });
            dialog.show();


            ObjectAnimator anim = ObjectAnimator.ofFloat(textTime, "ScaleX", 0.5f);
            anim.setDuration(50).start();
            anim = ObjectAnimator.ofFloat(textTime, "ScaleY", 0.5f);
            anim.setDuration(50);
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    ObjectAnimator anim = ObjectAnimator.ofFloat(textTime, "ScaleX", 1);
                    anim.setDuration(50).start();
                    ObjectAnimator.ofFloat(textTime, "ScaleY", 1).setDuration(50).start();
                }
            });
            anim.start();
        }

        if (isDemo) {
            send_toast("Демо-режим - время нельзя изменить");
        }
    }


    /**
     * Zero-pads each part for the question, for example 7, 5, 0 becomes 07:05:00. On confirmation
     * the ping check starts and the time is sent at once; a failed ping only shows a warning
     * afterwards and does not cancel the command.
     */
    void dialogChangeTime(final int tH, final int tM, final int tS) {
        String H = "";
        String M = "";
        String S = "";

        if (tH < 10) H = "0" + tH;
        else H = "" + tH;
        if (tM < 10) M = "0" + tM;
        else M = "" + tM;
        if (tS < 10) S = "0" + tS;
        else S = "" + tS;

        String T = "Установить время на локаторе";


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(T + " " + H + ":" + M + ":" + S + "?").setPositiveButton("Да", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                pingTask = new PingTask();
                pingTask.execute();

                jk.vm().setTime(tH, tM, tS);
                dialog.cancel();
            }
        }).setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    void dialogChangeHZ(final int tHZ) {
        String Text = "Установить частоту локатора " + tHZ + " Гц?";
        if (tHZ == 10) Text = "Установить локатор в режим работы SG?";

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(Text).setPositiveButton("Да", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // The command below is sent without waiting for the ping; its result arrives later
                // in onPostExecute.
                pingTask = new PingTask();
                pingTask.execute();


                if (tHZ == 13) jk.vm().setMode(1);
                if (tHZ == 22) jk.vm().setMode(2);
                if (tHZ == 10) jk.vm().setMode(3);


                dialog.cancel();
            }
        }).setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Offered only when no unsaved events exist, so get(0) after addEventFast is expected to be
     * the operator event just created, which then opens in the message panel.
     */
    void dialogNoEvents() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Нет активных событий. Создать событие?").setPositiveButton("Создать", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                EventData event = new EventData(0, getSystemData(), "00:00:00", "Объект не задан", "Событие оператора", "", true, latitude, longitude);
                jk.er().addEventFast(event);

                add_events(true);

                EventData e = jk.er().getEventsNoSave().get(0);
                boolean isGPS = true;
                if (e.getGps1() == 0 || e.getGps2() == 0) isGPS = false;

                show_mess(true, dataToTime(e.getTimeDev()) + " " + dataToDate(e.getTimeDev()), e.getEventName(), isGPS);

                dialog.cancel();
            }
        }).setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Built with the framework dialog and not cancelable, so only "Закрыть" or a menu item closes
     * it; each item opens its own confirmation.
     */
    void dialogMenuJur() {
        final String[] mMenu = {"Импортировать журнал", "Очистить журнал"};

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);

        builder.setCancelable(false)
                .setNeutralButton("Закрыть", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });

        builder.setItems(mMenu, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int item) {

                if (mMenu[item] == "Импортировать журнал") {
                    dialogReportJur();
                    dialog.cancel();
                }

                if (mMenu[item] == "Очистить журнал") {
                    dialogDelJur();
                    dialog.cancel();
                }

            }
        });
        builder.create().show();
    }

    //Удалить все события
    void dialogDelJur() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Вы хотите очистить все события журнала? Это действие нельзя будет отменить!").setPositiveButton("Очистить", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                jk.er().deleteEventsAll();
                send_toast("Журнал очещен");
                upd_jur();

                dialog.cancel();
            }
        }).setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    void dialogReportJur() {
        // Asks for storage access without waiting for the answer; the dialog text names the report
        // file after today's date in dd.MM.yyyy form.
        requestPermission_EXT(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Журнал будет импортирован в папку /Vostok/" + dataToDate(getSystemData()) + ".html").setPositiveButton("Импортировать", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                send_toast("Журнал импортирован");

                jk.er().createReport(null, null);

                dialog.cancel();
            }
        }).setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    //Удалить событие
    void dialogDelEve(final int pos) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Удалить событие из журнала?").setPositiveButton("Удалить", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Refetches the list in the adapter's order so that pos, taken from the
                // long-clicked row, selects the same event.
                ArrayList<EventData> arr = jk.er().getEvents(null, null, false);
                jk.er().deleteEvent(arr.get(pos).getId());

                send_toast("Событие удалено");
                upd_jur();

                dialog.cancel();
            }
        }).setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    //Удалить несохраненные события
    void dialogDelAllEve() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Очистить несохраненные события?").setPositiveButton("Очистить", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Removes only unsaved events; add_events(false) then finds 0 and hides the badge.
                jk.er().deleteEventsNoSave();
                add_events(false);
                send_toast("События очищены");
                dialog.cancel();
            }
        }).setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    void send_toast(String mess) {
        Toast toast = Toast.makeText(getApplicationContext(), mess, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Produces the "dd.MM.yyyy HH:mm:ss" form that new events store as their time and that
     * dataToTime and dataToDate parse back.
     */
    String getSystemData() 
    {
        DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        return dateFormat.format(new Date());
    }

    /**
     * Parses the stored event time and keeps hours and minutes, so a value ending in 14:07:09
     * gives "14:07"; unparsable input returns "none".
     */
    String dataToTime(String data) {

        DateFormat dateFormat1 = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        DateFormat dateFormat2 = new SimpleDateFormat("HH:mm");
        String s = "none";
        try {
            Date dateGet = dateFormat1.parse(data);
            s = dateFormat2.format(dateGet);

        } catch (ParseException e) {
        }
        return s;
    }

    /**
     * Same parse as dataToTime but keeps only the day part; unparsable input returns "none".
     */
    String dataToDate(String data) {

        DateFormat dateFormat1 = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        DateFormat dateFormat2 = new SimpleDateFormat("dd.MM.yyyy");
        String s = "none";
        try {
            Date dateGet = dateFormat1.parse(data);
            s = dateFormat2.format(dateGet);

        } catch (ParseException e) {
        }
        return s;
    }

    /**
     * Both times are parsed with the same "HH:mm:ss" pattern onto one base day, so only the time
     * of day is compared. Phone 12:00:30 against device 12:01:20 is 50 000 ms apart and passes;
     * 12:01:31 is 61 000 ms and fails. A parse error also returns false, which shows the error
     * icon.
     */
    boolean timeIsOK(String time) {
        boolean timeIsOK = false;

        DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
        String dateTodayString = dateFormat.format(new Date());

        try {
            Date date1 = dateFormat.parse(dateTodayString);
            Date date2 = dateFormat.parse(time);
            if (Math.abs(date1.getTime() - date2.getTime()) < 60000) timeIsOK = true;

        } catch (ParseException e) {
        }

        return timeIsOK;
    }


    void requestPermission_GPS(boolean dialog) {
        // The request is made only when neither fine nor coarse location is granted, only on API
        // 23 and above, and only if dialog is true; its answer arrives as request 1001. With
        // either permission already held, GPS starts at once.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) if (dialog)
                requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1001);
            Log.d("t24", "Определять локацию НЕ разрешено!");
        } else {
            initialGps();
            Log.d("t24", "Определять локацию разрешено!");
        }
    }

    void requestPermission_EXT(boolean dialog) {
        // Same pattern for storage, sent as request 1002; the result is only logged, and the
        // report is created whether or not access was granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) if (dialog)
                requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1002);

            Log.d("t24", "Читать внешние данные НЕ разрешено!");
        } else {
            Log.d("t24", "Читать внешние данные разрешено!");
        }
    }

    /**
     * Shown by PingTask when the device did not answer, warning that the command just sent may not
     * have arrived.
     */
    void dialog_noconnect()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Замечена проблема").setMessage("Команда может быть не отправлена. Для отправки команд прибору отключите подключение к сети Интернет").setNegativeButton("ОК", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }





    /**
     * Checks reachability of the device at the setting vostok.ip, 192.168.4.1 by default. Exit
     * code 0 means a reply came back; any other code or an exception counts as failure and shows
     * dialog_noconnect.
     */
    class PingTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {

            // Sends one packet with a 2 s deadline; waitFor blocks this background thread until
            // ping exits. A failure to start the process or an interrupt falls through to false.
            Runtime runtime = Runtime.getRuntime();
            Process ipProcess;
            int     exitValue;

            try {
                ipProcess = runtime.exec("/system/bin/ping -c 1 -w 2 " + System.getProperty("vostok.ip", "192.168.4.1"));
                exitValue = ipProcess.waitFor();
                return (exitValue == 0);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return false;
        }


        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if(!result) dialog_noconnect();
        }
    }


}
