/*
 * Shows a list of audio tracks taken from a JSON object passed in the launching intent and plays
 * them through one static MediaPlayer shared by every instance of this screen. onCreate parses the
 * "tableItems" array into parallel title and URL arrays and fills the ListView. It then wires the
 * list rows and the play, back and forward buttons. Each new track is loaded on a fresh worker
 * thread that resets the player, sets its source and prepares it synchronously, then posts
 * playerStart to the UI thread. The static loading flag blocks further taps while a worker runs,
 * and selectedItem holds the current index, or -1 before any track is chosen. A one-thread
 * scheduler posts a message every 500 ms to monitorHandler, whose mediaPlayerMonitor refreshes the
 * seek bar and time labels until onDestroy shuts the scheduler down.
 */
package com.miralio.lntrafik.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.miralio.lntrafik.MiraLioApplication;
import com.miralio.lntrafik.R;
import com.miralio.lntrafik.adapters.MP3ListAdapter;
import com.miralio.lntrafik.helpers.JSONParser;
import com.miralio.lntrafik.helpers.NetworkHelper;
import com.miralio.lntrafik.views.ScrollingTextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds its screen on top of AveActivity and uses inherited helpers such as getHeightForDevice,
 * setMainImage, setMainTextView and getDeviceHeight. The heights returned by some of these helpers
 * are added up to decide whether the track list may scroll.
 */
public class aveMP3View extends AveActivity
{
    private MiraLioApplication app;
    /**
     * Built with this activity at field initialisation. Its isConnected answer in onCreate decides
     * whether any of the player UI is set up at all.
     */
    private NetworkHelper networkHelper = new NetworkHelper(this);
    public JSONParser jParser = new JSONParser();
    /**
     * Static, so every onCreate overwrites the value with the JSON from its own intent, and the
     * value is shared across instances of this screen.
     */
    public static JSONObject jObj = null;
    public JSONArray jsonArray;
    public Animation animLeftSlide;
    /**
     * Restarts animLeftSlide on nowPlaying whenever the animation ends or repeats. The instance is
     * built near the end of onCreate.
     */
    public Animation.AnimationListener animationSlideOutRightListener;
    /**
     * Kept by this activity alone, apart from the player's real internal state. List clicks set
     * Idle, back and forward set Stopped, and playerStart sets Started or Paused. playerStart
     * refreshes the now-playing text only when the value is neither Paused nor Started.
     */
    MP_State mediaPlayerState;

    /**
     * Static and created once for the class, so it outlives any one activity instance. A new
     * instance of this screen can therefore find it already playing.
     */
    public static MediaPlayer mPlayer = new MediaPlayer();
    /**
     * The maximum holds the track duration in milliseconds and the progress holds the play
     * position in milliseconds; both are set by the worker threads and by mediaPlayerMonitor.
     */
    public SeekBar seekBar;

    private SharedPreferences mPreferences;
    private SharedPreferences.Editor editor;
    /**
     * Shown as an indeterminate spinner during onCreate and then reused for every track load. It
     * is shown on the UI thread before a worker starts and dismissed in that worker's finally
     * block.
     */
    public ProgressDialog progressDialog;

    //don't change the keys...
    public static final String KEY_TITLE = "title";
    /**
     * Both keys are read from every entry of tableItems and are also the map keys handed to
     * MP3ListAdapter. A missing key makes getString throw, and the catch in onCreate then leaves
     * the remaining array slots null.
     */
    public static final String KEY_FILE_URL = "fileURL";

    /**
     * Becomes true only when tableItems has at least one entry. While it is false, the play, back
     * and forward buttons show an "empty list" toast and do nothing else.
     */
    public boolean hasItem = false;
    public ImageButton playButton, backwardButton, forwardButton;
    /**
     * Parallel to mp3FileUrlList: index i in both arrays, and row i of the list, all describe the
     * same track.
     */
    public String mp3TitleList[];
    public String mp3FileUrlList[];
    public String screenTypeList[];
    public int screenIdList[];
    /**
     * Both labels show time as HH:MM:SS. They are filled by mediaPlayerMonitor on every tick while
     * the player is playing.
     */
    public TextView timeTotal = null;
    public TextView timePosition = null;
    /**
     * -1 means no track has been chosen yet. Play, back and forward treat a negative value as
     * "start at track 0", and back and forward wrap around at the ends of the list.
     */
    public int selectedItem = -1;
    private MP3ListAdapter adapter;
    private ListView list;
    private ScrollingTextView nowPlaying = null;
    /**
     * Runs the 500 ms monitor tick. It is created in onCreate and shut down in onDestroy.
     */
    private ScheduledExecutorService myScheduledExecutorService;
    /**
     * True while a worker thread loads a track into the shared mPlayer. The list and the buttons
     * ignore taps until it is done, so only one worker at a time changes the player.
     */
    private static volatile boolean loading = false;

    /**
     * Darkens an ImageButton while a finger is held on it by laying a grey colour filter over the
     * image, and clears the filter when the finger lifts.
     */
    public class ButtonHighlighterOnTouchListener implements
            View.OnTouchListener
    {
        final ImageButton imageButton;

        public ButtonHighlighterOnTouchListener(ImageButton imageButton)
        {
            this.imageButton = imageButton;
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent)
        {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
            {
                // Alpha 155 out of 255 gives a grey overlay of about 61 percent opacity while the
                // button is held down.
                imageButton.setColorFilter(Color.argb(155, 185, 185, 185));
            }
            else if (motionEvent.getAction() == MotionEvent.ACTION_UP)
            {
                // Alpha 0 makes the same grey fully transparent, which removes the pressed look.
                imageButton.setColorFilter(Color.argb(0, 185, 185, 185));
            }

            // Returning false leaves the event unconsumed, so the button still runs its own touch
            // handling and its click listener still fires.
            return false;
        }
    }

    /**
     * The names follow the MediaPlayer lifecycle states, but only Idle, Started, Paused and
     * Stopped are ever assigned in this class.
     */
    enum MP_State
    {
        Idle,
        Initialized,
        Prepared,
        Started,
        Paused,
        Stopped,
        PlaybackCompleted,
        End,
        Error,
        Preparing
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        mPreferences = getSharedPreferences("MiraLio_Preferences", Context.MODE_PRIVATE);
        editor = mPreferences.edit();
        super.onCreate(savedInstanceState);

        // The last argument makes the dialog an indeterminate spinner. It is dismissed right after
        // setContentView, so here it only covers inflating the layout.
        progressDialog = ProgressDialog.show(this, getResources().getString(R.string.loading), getResources().getString(R.string.please_wait), true);

        setContentView(R.layout.mp3_list);

        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        // This slide animation is played on the now-playing text by playerStart and restarted by
        // animationSlideOutRightListener.
        animLeftSlide = AnimationUtils.loadAnimation(this, R.anim.right_to_left);
        animLeftSlide.setAnimationListener(animationSlideOutRightListener);

        app = (MiraLioApplication) this.getApplication();
        // Adds up the heights of the image, the text and the estimated list height. The total is
        // compared with the device height at the end of the connected branch to decide whether
        // list scrolling is blocked.
        int layoutHeight = 0;

        // Holds one map per track, with a title and a URL, for MP3ListAdapter.
        ArrayList<HashMap<String, String>> mp3List = new ArrayList<HashMap<String, String>>();

            // The monitor tick below updates these on both paths.
            seekBar = (SeekBar) findViewById(R.id.seek_bar);
            timeTotal = (TextView) findViewById(R.id.mp3_total_time_text);
            timePosition = (TextView) findViewById(R.id.mp3_timer_text);

            // When there is no connection, only a toast is shown. The list and the button and seek
            // bar listeners are never set up, although the monitor tick is still scheduled below.
            if (networkHelper.isConnected()) {
                try {
                    // The whole screen's data comes from the "jObj" string extra. A missing or
                    // malformed extra throws, and the catch below only logs the error and
                    // continues.
                    jObj = new JSONObject(getIntent().getStringExtra("jObj"));

                    RelativeLayout mp3Layout = (RelativeLayout) findViewById(R.id.mp3_layout);
                    // The refresh button is added only when the application's static stage flag is
                    // set.
                    if (MiraLioApplication.MiraLio_Stage)
                        setRelativeLayoutRefreshButton(context, mp3Layout, getIntent(), this);
                    setRelativeBackground(this, mp3Layout, jObj);

                    if (selectedItem > 0) {
                        nowPlaying = (ScrollingTextView) findViewById(R.id.mp3_play_text);
                        nowPlaying.setText(getResources().getString(R.string.now_playing) + mp3TitleList[selectedItem]);
                        nowPlaying.setSelected(true);  // Set focus to the textview
                    }

                    RelativeLayout mp3CoverLayout = (RelativeLayout) findViewById(R.id.mp3_cover_layout);
                    // The cover height comes from the inherited getHeightForDevice for a base
                    // value of 150. requestLayout then makes the new height take effect.
                    mp3CoverLayout.getLayoutParams().height = getHeightForDevice(150);
                    mp3CoverLayout.requestLayout();

                    playButton = (ImageButton) findViewById(R.id.button_play);
                    // The static player may still be playing from an earlier instance of this
                    // screen, so in that case the button starts with the pause icon.
                    if (mPlayer.isPlaying())
                        playButton.setImageResource(R.drawable.pause);
                    playButton.setOnTouchListener(new ButtonHighlighterOnTouchListener(playButton));

                    backwardButton = (ImageButton) findViewById(R.id.button_previous);
                    forwardButton = (ImageButton) findViewById(R.id.button_forward);

                    ImageView imgView = (ImageView) findViewById(R.id.mp3_img);
                    // getString returns the text "null" for a JSON null, so this test hides the
                    // image both for a JSON null and for that literal text.
                    if (!"null".equals(jObj.getString("mainImageName"))) {
                        // The image width is set to the same device-scaled value as the cover
                        // height, while the height stays as it was in the layout.
                        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(getHeightForDevice(150), imgView.getLayoutParams().height);
                        rp.setMargins(imgView.getPaddingLeft(), 0, imgView.getPaddingRight(), 0);
                        imgView.setLayoutParams(rp);
                        // setMainImage returns a height, and that height counts toward the scroll
                        // decision at the end of this branch.
                        layoutHeight += setMainImage(this, imgView, jObj);
                        imgView.setScaleType(ImageView.ScaleType.FIT_XY);
                        imgView.setVisibility(View.VISIBLE);
                    } else
                        imgView.setVisibility(View.GONE);

                    TextView textView = (TextView) findViewById(R.id.mp3_text);
                    // An empty contentText hides the text view. A missing key throws, so control
                    // jumps to the catch below.
                    if (!jObj.getString("contentText").isEmpty()) {
                        layoutHeight += setMainTextView(this, textView, jObj);
                        textView.setVisibility(View.VISIBLE);
                    } else
                        textView.setVisibility(View.GONE);

                    jsonArray = jObj.getJSONArray("tableItems");

                    if (jsonArray.length() > 0)
                        hasItem = true;

                    // Both arrays are sized to the full number of entries before the loop runs. If
                    // an entry throws partway through, every slot after it stays null.
                    mp3TitleList = new String[jsonArray.length()];
                    mp3FileUrlList = new String[jsonArray.length()];

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        mp3TitleList[i] = jsonObject.getString(KEY_TITLE);
                        mp3FileUrlList[i] = jsonObject.getString(KEY_FILE_URL);

                        String title = jsonObject.getString(KEY_TITLE);

                        HashMap<String, String> map = new HashMap<String, String>();

                        map.put(KEY_TITLE, title);
                        map.put(KEY_FILE_URL, mp3FileUrlList[i]);

                        // adding HashList to ArrayList
                        mp3List.add(map);
                    }
                } catch (Exception ex) {
                    // Any exception in the parsing block is logged at debug level and swallowed.
                    // Setup then continues with whatever was filled in before the failure.
                    Log.d("aveMainListView", String.valueOf(ex));
                }
                /**
                 * Updating parsed JSON data into ListView
                 * */
                list = (ListView) findViewById(R.id.mp3_list);

                // Getting adapter by passing the parsed data list
                adapter = new MP3ListAdapter(this, mp3List, jObj, this);
                list.setAdapter(adapter);
                list.setVisibility(View.VISIBLE);

                // The list is given a fixed height of getHeightForDevice(300), whatever the number
                // of rows.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(list.getLayoutParams().width, getHeightForDevice(300));
                list.setLayoutParams(params);

                // Measures the list with no size limits so that getMeasuredHeight returns a value
                // without depending on the parent.
                list.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                // Treats the measured height as one row's height and adds one divider per row. For
                // example, 80 px rows, 5 items and a 2 px divider give 80*5 + 5*2 = 410.
                int listviewHeight = list.getMeasuredHeight() * adapter.getCount() + (adapter.getCount() * list.getDividerHeight());
                layoutHeight += listviewHeight;

                // Click event for single list row
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
                        // Ignores the tap while a worker is still loading a track into the shared
                        // player.
                        if (loading)
                            return;
                        adapterView.getChildAt(position);
                        // Setting Idle makes the later playerStart refresh and animate the
                        // now-playing text, because it skips that step only in the Paused or
                        // Started states.
                        mediaPlayerState = MP_State.Idle;

                        if (mp3FileUrlList[position] != null) {
                            // Shown on the UI thread before the worker starts. The worker's
                            // finally block dismisses it whether or not the load succeeded.
                            progressDialog.show();
                            // Touching outside the dialog cancels it, but the cancel listener only
                            // prints a line. The worker keeps loading in the background.
                            progressDialog.setCanceledOnTouchOutside(true);
                            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    System.out.println("...cancel button is pressed");
                                }
                            });
                        } else
                            view.setEnabled(false);

                        // prepare() is synchronous and may wait on the network for the URL, so the
                        // load runs on its own thread to keep the UI thread responsive.
                        Thread myThread = new Thread() {
                            @Override
                            public void run() {
                                try {
                                    // Uses the final position captured from the click. The
                                    // selectedItem field is changed only later, on the UI thread.
                                    String fileUrl = mp3FileUrlList[position];
                                    if (mPlayer == null) {
                                        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                        mPlayer.setDataSource(fileUrl);
                                        mPlayer.setLooping(true);
                                        mPlayer.prepare();

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                selectedItem = position;
                                                playerStart();
                                            }
                                        });

                                        seekBar.setMax(mPlayer.getDuration());
                                    } else if (mPlayer.isPlaying()) {
                                        mPlayer.stop();
                                        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                        // The player is reset to Idle for each new source
                                        // because setDataSource is only accepted in the Idle
                                        // state. A player that has already been prepared cannot
                                        // take a new URL.
                                        mPlayer.reset();
                                        mPlayer.setDataSource(fileUrl);
                                        // Looping makes the loaded track repeat on its own rather
                                        // than stop at its end.
                                        mPlayer.setLooping(true);
                                        mPlayer.prepare();

                                        // selectedItem and playerStart are posted to the UI thread
                                        // because playerStart changes views. The state is Idle
                                        // here, so playerStart updates the title and then starts
                                        // the freshly prepared player.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                selectedItem = position;
                                                playerStart();
                                            }
                                        });

                                        // Sets the bar's maximum to the track length in
                                        // milliseconds. The monitor sets it again on every tick
                                        // while the track plays.
                                        seekBar.setMax(mPlayer.getDuration());
                                    } else {
                                        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                        mPlayer.reset();
                                        mPlayer.setDataSource(fileUrl);
                                        mPlayer.setLooping(true);
                                        mPlayer.prepare();

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                selectedItem = position;
                                                playerStart();
                                            }
                                        });

                                        seekBar.setMax(mPlayer.getDuration());
                                    }

                                } catch (IllegalArgumentException e) {
                                    e.printStackTrace();
                                } catch (SecurityException e) {
                                    e.printStackTrace();
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } finally {
                                    // Runs after both success and failure. A failed load only
                                    // prints its stack trace and leaves selectedItem unchanged,
                                    // since the posted runnable was never reached.
                                    loading = false;
                                    if (progressDialog != null && progressDialog.isShowing())
                                        progressDialog.dismiss();
                                }
                            }
                        };

                        // The flag is set on the UI thread before the worker starts, so any tap
                        // handled after this line sees it and returns early.
                        loading = true;
                        myThread.start();
                    }
                });

                /**
                 * Play Button Event Listeners, Functions Below..
                 * */
                playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (loading)
                            return;
                        if (!hasItem)
                            Toast.makeText(context, context.getResources().getString(R.string.empty_mp3_list), Toast.LENGTH_LONG).show();
                        else if (selectedItem >= 0) {
                            // Pauses or resumes the already loaded track without reloading it.
                            playerStart();

                        } else {
                            // The first press with nothing chosen picks the first track.
                            selectedItem = 0;

                            if (mp3FileUrlList[selectedItem] != null) {
                                progressDialog.show();
                                progressDialog.setCanceledOnTouchOutside(true);
                                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        System.out.println("...cancel button is pressed");
                                    }
                                });
                            } else
                                view.setEnabled(false);

                            Thread myThread = new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        // Reads the selectedItem field, which was set to 0 on the
                                        // UI thread just before this worker started.
                                        String fileUrl = mp3FileUrlList[selectedItem];
                                        if (mPlayer == null) {
                                            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                            mPlayer = new MediaPlayer();
                                            mPlayer.setDataSource(fileUrl);
                                            mPlayer.setLooping(true);
                                            mPlayer.prepare();

                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    playerStart();
                                                }
                                            });

                                            seekBar.setMax(mPlayer.getDuration());
                                        } else if (mPlayer.isPlaying()) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    playerStart();
                                                }
                                            });

                                            seekBar.setMax(mPlayer.getDuration());
                                        } else {
                                            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                            mPlayer.reset();
                                            mPlayer.setDataSource(fileUrl);
                                            mPlayer.setLooping(true);
                                            mPlayer.prepare();

                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    playerStart();
                                                }
                                            });

                                            seekBar.setMax(mPlayer.getDuration());
                                        }

                                    } catch (IllegalArgumentException e) {
                                        e.printStackTrace();
                                    } catch (SecurityException e) {
                                        e.printStackTrace();
                                    } catch (IllegalStateException e) {
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    } finally {
                                        loading = false;
                                        if (progressDialog != null && progressDialog.isShowing())
                                            progressDialog.dismiss();
                                    }
                                }
                            };

                            loading = true;
                            myThread.start();
                        }
                    }
                });

                /*
                 * Backward button click event
                 * To play earlier track..
                 * */
                backwardButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (loading)
                            return;
                        if (!hasItem)
                            Toast.makeText(context, context.getResources().getString(R.string.empty_mp3_list), Toast.LENGTH_LONG).show();
                        else if (mPlayer != null && selectedItem >= 0 && selectedItem < mp3TitleList.length) {
                            // Example: with 3 tracks and track 0 playing, the player stops and
                            // selectedItem wraps to 2. If track 0 was paused instead, the index
                            // stays 0 and track 0 reloads.
                            if (mPlayer.isPlaying()) {
                                mPlayer.stop();
                                // Stopped lets playerStart refresh the now-playing text for the
                                // new track. When the player was paused instead, the state stays
                                // Paused, so the reloaded track starts without a text update.
                                mediaPlayerState = MP_State.Stopped;

                                if (selectedItem == 0)
                                    selectedItem = mp3TitleList.length - 1;
                                else
                                    selectedItem--;
                            }

                            if (mp3FileUrlList[selectedItem] != null) {
                                progressDialog.show();
                                progressDialog.setCanceledOnTouchOutside(true);
                                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        System.out.println("...cancel button is pressed");
                                    }
                                });
                            } else
                                view.setEnabled(false);

                            Thread myThread = new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        // The stop above has already ended playback, so the final
                                        // branch normally performs the reset, source change and
                                        // prepare.
                                        String fileUrl = mp3FileUrlList[selectedItem];
                                        if (mPlayer == null) {
                                            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                            mPlayer.setDataSource(fileUrl);
                                            mPlayer.setLooping(true);
                                            mPlayer.prepare();

                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    playerStart();
                                                }
                                            });

                                            seekBar.setMax(mPlayer.getDuration());
                                        } else if (mPlayer.isPlaying()) {
                                            mPlayer.stop();
                                            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                            mPlayer.reset();
                                            mPlayer.setDataSource(fileUrl);
                                            mPlayer.setLooping(true);
                                            mPlayer.prepare();

                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    playerStart();
                                                }
                                            });

                                            seekBar.setMax(mPlayer.getDuration());
                                        } else {
                                            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                            mPlayer.reset();
                                            mPlayer.setDataSource(fileUrl);
                                            mPlayer.setLooping(true);
                                            mPlayer.prepare();

                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    playerStart();
                                                }
                                            });

                                            seekBar.setMax(mPlayer.getDuration());
                                        }

                                    } catch (IllegalArgumentException e) {
                                        e.printStackTrace();
                                    } catch (SecurityException e) {
                                        e.printStackTrace();
                                    } catch (IllegalStateException e) {
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    } finally {
                                        loading = false;
                                        if (progressDialog != null && progressDialog.isShowing())
                                            progressDialog.dismiss();
                                    }
                                }
                            };

                            loading = true;
                            myThread.start();
                        } else if (mPlayer != null && selectedItem < 0) {
                            selectedItem = 0;

                            if (mp3FileUrlList[selectedItem] != null) {
                                progressDialog.show();
                                progressDialog.setCanceledOnTouchOutside(true);
                                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                    }
                                });
                            } else
                                view.setEnabled(false);

                            Thread myThread = new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        String fileUrl = mp3FileUrlList[selectedItem];
                                        // If the shared player is playing, for example from an
                                        // earlier instance of this screen, playerStart pauses it
                                        // instead of loading track 0.
                                        if (mPlayer.isPlaying()) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    playerStart();
                                                }
                                            });

                                            seekBar.setMax(mPlayer.getDuration());
                                        } else {
                                            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                            mPlayer.reset();
                                            mPlayer.setDataSource(fileUrl);
                                            mPlayer.setLooping(true);
                                            mPlayer.prepare();

                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    playerStart();
                                                }
                                            });

                                            seekBar.setMax(mPlayer.getDuration());
                                        }

                                    } catch (IllegalArgumentException e) {
                                        e.printStackTrace();
                                    } catch (SecurityException e) {
                                        e.printStackTrace();
                                    } catch (IllegalStateException e) {
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    } finally {
                                        loading = false;
                                        if (progressDialog != null && progressDialog.isShowing())
                                            progressDialog.dismiss();
                                    }
                                }
                            };

                            loading = true;
                            myThread.start();
                        } else
                            playerStart();
                    }
                });

                /*
                 * Forward button click event
                 * To play next track..
                 * */
                forwardButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (loading)
                            return;
                        if (!hasItem)
                            Toast.makeText(context, context.getResources().getString(R.string.empty_mp3_list), Toast.LENGTH_LONG).show();
                        else if (mPlayer != null && selectedItem >= 0 && selectedItem < mp3TitleList.length) {
                            if (mPlayer.isPlaying()) {
                                mPlayer.stop();
                                mediaPlayerState = MP_State.Stopped;

                                // Example: with 3 tracks and track 2 playing, selectedItem wraps
                                // to 0; from track 1 it goes to 2.
                                if (selectedItem == mp3TitleList.length - 1)
                                    selectedItem = 0;
                                else
                                    selectedItem++;
                            }

                            if (mp3FileUrlList[selectedItem] != null) {
                                progressDialog.show();
                                progressDialog.setCanceledOnTouchOutside(true);
                                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        System.out.println("...cancel button is pressed");
                                    }
                                });
                            } else
                                view.setEnabled(false);

                            Thread myThread = new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        // Reads selectedItem after the UI thread has already moved
                                        // it to the next track.
                                        String fileUrl = mp3FileUrlList[selectedItem];
                                        if (mPlayer == null) {
                                            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                            mPlayer.setDataSource(fileUrl);
                                            mPlayer.setLooping(true);
                                            mPlayer.prepare();

                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    playerStart();
                                                }
                                            });

                                            seekBar.setMax(mPlayer.getDuration());
                                        } else if (mPlayer.isPlaying()) {
                                            mPlayer.stop();
                                            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                            mPlayer.reset();
                                            mPlayer.setDataSource(fileUrl);
                                            mPlayer.setLooping(true);
                                            mPlayer.prepare();

                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    playerStart();
                                                }
                                            });

                                            seekBar.setMax(mPlayer.getDuration());
                                        } else {
                                            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                            mPlayer.reset();
                                            mPlayer.setDataSource(fileUrl);
                                            mPlayer.setLooping(true);
                                            mPlayer.prepare();

                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    playerStart();
                                                }
                                            });

                                            seekBar.setMax(mPlayer.getDuration());
                                        }

                                    } catch (IllegalArgumentException e) {
                                        e.printStackTrace();
                                    } catch (SecurityException e) {
                                        e.printStackTrace();
                                    } catch (IllegalStateException e) {
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    } finally {
                                        loading = false;
                                        if (progressDialog != null && progressDialog.isShowing())
                                            progressDialog.dismiss();
                                    }
                                }
                            };

                            loading = true;
                            myThread.start();
                        } else if (mPlayer != null && selectedItem < 0) {
                            // With no track chosen yet, forward also starts at track 0.
                            selectedItem = 0;

                            if (mp3FileUrlList[selectedItem] != null) {
                                progressDialog.show();
                                progressDialog.setCanceledOnTouchOutside(true);
                                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        System.out.println("...cancel button is pressed");
                                    }
                                });
                            } else
                                view.setEnabled(false);

                            Thread myThread = new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        String fileUrl = mp3FileUrlList[selectedItem];
                                        if (mPlayer.isPlaying()) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    playerStart();
                                                }
                                            });

                                            seekBar.setMax(mPlayer.getDuration());
                                        } else {
                                            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                            mPlayer.reset();
                                            mPlayer.setDataSource(fileUrl);
                                            mPlayer.setLooping(true);
                                            mPlayer.prepare();

                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    playerStart();
                                                }
                                            });

                                            seekBar.setMax(mPlayer.getDuration());
                                        }

                                    } catch (IllegalArgumentException e) {
                                        e.printStackTrace();
                                    } catch (SecurityException e) {
                                        e.printStackTrace();
                                    } catch (IllegalStateException e) {
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    } finally {
                                        loading = false;
                                        if (progressDialog != null && progressDialog.isShowing())
                                            progressDialog.dismiss();
                                    }
                                }
                            };

                            loading = true;
                            myThread.start();
                        } else
                            playerStart();
                    }
                });

                // On every touch event on the bar, seeks the player to the bar's progress in
                // milliseconds. Returning false lets the SeekBar still handle the drag itself.
                seekBar.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        SeekBar s = (SeekBar) view;
                        mPlayer.seekTo(s.getProgress());
                        return false;
                    }
                });

                // Block list scrolling when the whole content fits on the screen
                if (MiraLioApplication.getTabActive()) {
                    if (MiraLioApplication.getTabHeight() + layoutHeight < getDeviceHeight()) {
                        list.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                // Consuming only ACTION_MOVE stops the list from scrolling, while
                                // taps still reach the rows.
                                return event.getAction() == MotionEvent.ACTION_MOVE;
                            }
                        });
                    }
                } else {
                    // The same test without tabs: if the summed content height is below the device
                    // height, dragging the list is blocked.
                    if (layoutHeight < getDeviceHeight()) {
                        list.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                return event.getAction() == MotionEvent.ACTION_MOVE;
                            }
                        });
                    }
                }

            } else {
                // Offline, only this toast is shown. The list stays empty and the controls get no
                // listeners.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.please_check_your_internet_connection), Toast.LENGTH_LONG).show();
            }

        // Restarting animLeftSlide when it ends or repeats keeps the now-playing title sliding in
        // a continuous loop.
        animationSlideOutRightListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                nowPlaying.startAnimation(animLeftSlide);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                nowPlaying.startAnimation(animLeftSlide);
            }
        };

        // One background thread ticks every 500 ms, with the first tick after 500 ms, until
        // onDestroy shuts it down. Each tick only posts a message, so mediaPlayerMonitor runs on
        // the thread that owns monitorHandler and not on this pool thread.
        myScheduledExecutorService = Executors.newScheduledThreadPool(1);

        myScheduledExecutorService.scheduleWithFixedDelay(
                new Runnable() {
                    @Override
                    public void run() {
                        // obtainMessage takes the message from monitorHandler, so it is delivered
                        // to that handler and handled on its thread.
                        monitorHandler.sendMessage(monitorHandler.obtainMessage());
                    }
                }, 500, 500, TimeUnit.MILLISECONDS);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        myScheduledExecutorService.shutdown();
    }

    /**
     * Toggles the shared player between playing and paused and sets the matching button icon. A
     * fresh selection also updates and animates the now-playing title. Without a chosen track, it
     * shows a "failed" toast instead.
     */
    private void playerStart()
    {
        if (mPlayer != null && selectedItem >= 0)
        {
            // Refreshes the title only after a new load, when the state is Idle, Stopped or not
            // yet set. A plain pause and resume leaves the text and its animation alone.
            if (mediaPlayerState != MP_State.Paused && mediaPlayerState != MP_State.Started)
            {
                // The view is fetched again on each refresh, and the field is reassigned so the
                // animation listener works on the same view.
                nowPlaying = (ScrollingTextView) findViewById(R.id.mp3_play_text);
                nowPlaying.setText(getResources().getString(R.string.now_playing) + mp3TitleList[selectedItem]);
                nowPlaying.setSelected(true);  // Set focus to the textview
                // Marquee scrolling in a single line needs both the selected state and focus
                // before the text starts moving.
                nowPlaying.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                nowPlaying.setSingleLine(true);
                nowPlaying.requestFocus();
                nowPlaying.startAnimation(animLeftSlide);
            }

            // The player's own isPlaying result, not mediaPlayerState, decides whether this call
            // pauses or starts.
            if (mPlayer.isPlaying())
            {
                mPlayer.pause();
                mediaPlayerState = MP_State.Paused;
                playButton.setImageResource(R.drawable.play);
            }
            else
            {
                mPlayer.start();
                mediaPlayerState = MP_State.Started;
                playButton.setImageResource(R.drawable.pause);
            }
        }
        else
            Toast.makeText(aveMP3View.this, getResources().getString(R.string.failed), Toast.LENGTH_LONG).show();
    }

    /**
     * Runs on the main thread every 500 ms. It copies the player's duration and position into the
     * seek bar and into both time labels.
     */
    private void mediaPlayerMonitor()
    {
        if (mPlayer == null)
        {
            timeTotal.setText("--:--:--");
            timePosition.setText("--:--:--");
        }
        else
        {
            // Updates happen only while the player is playing. When paused or stopped, the bar and
            // labels keep their last values.
            if (mPlayer.isPlaying())
            {
                int mediaDuration = mPlayer.getDuration();
                int mediaPosition = mPlayer.getCurrentPosition();

                seekBar.setMax(mediaDuration);
                seekBar.setProgress(mediaPosition);

                // Example: 3725000 ms gives 3725000 / 3600000 = 1 h, then 125000 / 60000 = 2 min,
                // then 5000 / 1000 = 5 s, so the label shows 01:02:05.
                int durationHour = mediaDuration / 3600000;
                int durationMint = (mediaDuration % 3600000) / 60000;
                int durationSec  = ((mediaDuration % 3600000) % 60000) / 1000;

                int currentHour = mediaPosition / 3600000;
                int currentMint = (mediaPosition % 3600000) / 60000;
                int currentSec  = ((mediaPosition % 3600000) % 60000) / 1000;

                // %02d pads each part to two digits. An hour count of 100 or more would print
                // three digits.
                timePosition.setText(String.format("%02d:%02d:%02d", currentHour, currentMint, currentSec));
                timeTotal.setText(String.format("%02d:%02d:%02d", durationHour, durationMint, durationSec));
            }
        }
    }

    /**
     * The handler is built while the activity object is constructed, on the main thread, so it is
     * tied to the main thread's looper. Ticks posted from the pool thread therefore run
     * mediaPlayerMonitor where changing views is allowed.
     */
    Handler monitorHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            mediaPlayerMonitor();
        }
    };
}
