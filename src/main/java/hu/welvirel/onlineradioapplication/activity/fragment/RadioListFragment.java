/*
 * Shows the station list in a grid and switches it between three modes: the plain or ordered full
 * list, the liked stations, and search results. Each mode reads a list from the radio manager,
 * pushes it into the list adapter and then sends a change notice. The current mode is kept in
 * listState and the current order in orderState. refreshData reads both to redraw the list
 * whenever the manager calls its delegate or a pull-to-refresh fetch ends. Tapping a row, or a
 * voice search that gives a single exact name match, goes through loadRadio, which resets the
 * player and hands the station to the main activity.
 */
package hu.welvirel.onlineradioapplication.activity.fragment;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import hu.welvirel.onlineradioapplication.R;
import hu.welvirel.onlineradioapplication.activity.MainActivity;
import hu.welvirel.onlineradioapplication.activity.SettingsActivity;
import hu.welvirel.onlineradioapplication.activity.SettingsActivity_;
import hu.welvirel.onlineradioapplication.manager.FirebaseManager;
import hu.welvirel.onlineradioapplication.manager.NetworkManager;
import hu.welvirel.onlineradioapplication.manager.NotificationPopupManager;
import hu.welvirel.onlineradioapplication.manager.PlayerManager;
import hu.welvirel.onlineradioapplication.manager.RadioManager;
import hu.welvirel.onlineradioapplication.model.ListState;
import hu.welvirel.onlineradioapplication.model.NotificationPopup;
import hu.welvirel.onlineradioapplication.model.OrderState;
import hu.welvirel.onlineradioapplication.model.RadioStation;
import hu.welvirel.onlineradioapplication.service.BillingFactory;
import hu.welvirel.onlineradioapplication.service.DialogBoxService;
import hu.welvirel.onlineradioapplication.service.MyLog;
import hu.welvirel.onlineradioapplication.service.PowerSaverHelper;
import hu.welvirel.onlineradioapplication.util.Callback;
import hu.welvirel.onlineradioapplication.util.Callback2;
import hu.welvirel.onlineradioapplication.util.SpinnerAdapter;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The annotation library inflates this layout and fills the bean and view fields, so those fields
 * can be used from init onward.
 */
@EFragment(R.layout.fragment_radio_list)
public class RadioListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{

    /**
     * Opened in init from the private "settings" store and read there for the saved-favourites
     * flag.
     */
    SharedPreferences preferences;

    /**
     * Injected manager beans; radioManager holds the full, ordered, liked and search station lists
     * that this fragment shows.
     */
    @Bean
    RadioManager radioManager;
    @Bean
    PlayerManager playerManager;
    @Bean
    NetworkManager networkManager;
    @Bean
    FirebaseManager firebaseManager;
    @Bean
    NotificationPopupManager notificationPopupManager;

    /**
     * Views bound by id. naviBar and actionBar share the top area, and init plus the search open
     * and close animations keep only one of them visible at a time.
     */
    @ViewById
    ImageView logoImage;
    @ViewById
    RelativeLayout actionBar;
    @ViewById
    LinearLayout naviBar;

    @ViewById
    ImageButton closeButton;
    @ViewById
    EditText searchEditText;
    @ViewById
    ImageButton likeButton;
    @ViewById
    ImageButton voiceSearch;
    @ViewById
    Spinner spinner;

    /**
     * Its pull gesture calls onRefresh, and refreshData stops its spinner.
     */
    @ViewById
    SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Found through the activity in init and replaced with a new grid manager on each
     * configuration change.
     */
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private RadioListAdapter mAdapter;

    /**
     * Order choices in the sequence the order dialog shows them. The chosen row index is saved to
     * the .defaultOrderBy file and mapped back through this array in init, so changing the order
     * of this array changes what a saved index means. Example: picking the fourth row saves "3",
     * which init reads back as LETTER_ASC.
     */
    private OrderState[] orderes = {OrderState.DEFAULT, OrderState.POP_ASC, OrderState.POP_DESC, OrderState.LETTER_ASC, OrderState.LETTER_DESC};
    /**
     * The last chosen order. The like toggle and refreshData use it to pick the unordered list for
     * DEFAULT and the ordered list otherwise.
     */
    private OrderState orderState = OrderState.DEFAULT;
    /**
     * Current display mode. Any mode other than LIKE is treated as the full list by the order
     * dialog.
     */
    private ListState listState = ListState.ORDER;

    /**
     * Total device rx plus tx bytes when init ran. The data traffic menu reports the growth from
     * this value.
     */
    private long startedDatatraffic = 0;
    /**
     * Set to true only by the settings button, so the spinner listener can tell a user pick from
     * selection changes made in code.
     */
    boolean spinnerStatePressed = false;

    public ListState getListState() {
        return listState;
    }

    /**
     * Opens a fixed web page through a view intent. Any exception, such as no app handling the
     * intent, is swallowed, so the tap then does nothing.
     */
    @Click(R.id.logoImage)
    public void logoClicked(){
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://station-portal.example?utm_source=android&utm_medium=logo&utm_campaign=android_click")));
        }catch (Exception e){

        }
    }

    /**
     * Shows a list dialog of the order choices. Picking one stores the order, saves its index,
     * reorders the manager's lists, and shows either the ordered full list or, in liked mode, the
     * liked list recomputed after the reorder.
     */
    public void orderPressed(){
        final AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setTitle(networkManager.getLocalized("app-order_title"));

        // The adapter shows each enum value's toString text as the row label.
        ArrayAdapter<OrderState> modeList = new ArrayAdapter<>(getActivity(),android.R.layout.select_dialog_item);
        modeList.addAll(orderes);

        b.setNegativeButton(networkManager.getLocalized("app-cancel"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        b.setAdapter(modeList, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // which is the tapped row index. It matches orderes because the adapter was filled
                // from that array in the same order.
                OrderState orderState = orderes[which];
                RadioListFragment.this.orderState = orderState;
                // Saves the index as UTF-8 text to a hidden file in the app files directory, where
                // init reads it back on the next start.
                networkManager.saveFile(new ByteArrayInputStream(Integer.toString(which).getBytes(StandardCharsets.UTF_8)), getActivity().getApplicationContext().getFilesDir().getAbsolutePath()+"/.defaultOrderBy");

                radioManager.orderRadioStations(RadioListFragment.this.orderState);
                // Search mode also takes this branch, so choosing an order while searching shows
                // the ordered full list.
                if(listState != ListState.LIKE){
                    mAdapter.setDataset(radioManager.getOrderedRadioStationList());
                }else{
                    // The liked list is filtered again after ordering, so it is rebuilt from the
                    // manager's freshly ordered state before it is shown.
                    radioManager.filterLikedStations();
                    mAdapter.setDataset(radioManager.getOrderedLikedRadioStationList());
                }
                mAdapter.notifyDataSetChanged();
            }

        });
        b.show();
    }

    /**
     * Toggles liked mode. Entering it shows the filled heart and the filtered liked list. Leaving
     * it restores the outline heart and goes back to ORDER mode, using the unordered list for
     * DEFAULT and the ordered list otherwise. init also calls this to start in liked mode.
     */
    @Click(R.id.likeButton)
    public void likedPressed(){
        if(listState != ListState.LIKE){
            likeButton.setImageResource(R.drawable.sziv_full);
            listState = ListState.LIKE;
            radioManager.filterLikedStations();
            mAdapter.setDataset(radioManager.getOrderedLikedRadioStationList());
        }else{
            likeButton.setImageResource(R.drawable.sziv);
            listState = ListState.ORDER;

            if(orderState == OrderState.DEFAULT){
                mAdapter.setDataset(radioManager.getRadioStationList());
            }else{
                mAdapter.setDataset(radioManager.getOrderedRadioStationList());
            }

        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * When recording permission is missing, this asks the activity for it with request code 1 and
     * does not start listening itself. When the permission is already granted, it starts voice
     * search straight away.
     */
    void doPermAudio () {
        if (ContextCompat.checkSelfPermission ( getActivity (), Manifest.permission.RECORD_AUDIO ) != PackageManager.PERMISSION_GRANTED) {
            Log.i ( "I", "RECORD_AUDIO MISSING" );
            ActivityCompat.requestPermissions ( getActivity (), new String[]{Manifest.permission.RECORD_AUDIO}, 1 );
        } else {
            Log.i ( "I", "RECORD_AUDIO OK" );
            voiceSearchStart();
        }
    }

    /**
     * Runtime permission checks exist only from API 23. Older versions grant the permission at
     * install, so listening starts directly.
     */
    @Click(R.id.voiceSearch)
    public void voicePressed(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            doPermAudio();
        } else {
            voiceSearchStart();
        }
    }

    /**
     * Shows a pulsing popup, starts a speech recognizer with the free-form model, and after five
     * seconds stops listening and closes the popup. The first result is written into the search
     * field. If the search list then holds one station whose name equals that text, ignoring case,
     * the station is loaded as if it were tapped.
     */
    public void voiceSearchStart(){

        final PopupWindow pw = new PopupWindow(getActivity());
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The first child of the activity content view is used both as the popup anchor and to
        // size the popup.
        ViewGroup container = (ViewGroup) ((ViewGroup) getActivity().findViewById(android.R.id.content)).getChildAt(0);
        View layout = inflater.inflate(R.layout.view_voice_search, null);
        TextView title = layout.findViewById(R.id.voiceSearch_title);
        ImageView image = layout.findViewById(R.id.voiceSearch_image);
        TextView message = layout.findViewById(R.id.voiceSearch_message);

        title.setText(networkManager.getLocalized("app-voice_search_title"));
        message.setText(networkManager.getLocalized("app-voice_search_message"));

        // Scales the image from 100% to 120% around its centre, 600 ms each way, reversing with no
        // end until the popup closes.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 1.2f, 1f, 1.2f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        scaleAnimation.setDuration(600);
        scaleAnimation.setRepeatMode(Animation.REVERSE);
        scaleAnimation.setRepeatCount(Animation.INFINITE);
        scaleAnimation.initialize(image.getWidth(), image.getHeight(), image.getWidth(), image.getHeight());

        image.setAnimation(scaleAnimation);

        pw.setContentView(layout);
        pw.setElevation(10);
        // Both width and height use the container width, which gives a square popup. Example: a
        // 1080 px wide container gives a 540 by 540 popup.
        pw.setWidth(container.getWidth()/2);
        pw.setHeight(container.getWidth()/2);
        pw.showAtLocation(container, Gravity.CENTER_HORIZONTAL,0,0);
        pw.update();

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, "hu.welvirel.onlineradioapplication");

        // Each call creates a new recognizer, and the listener destroys it once results or an
        // error arrive.
        final SpeechRecognizer recognizer = SpeechRecognizer.createSpeechRecognizer(getActivity().getApplicationContext());
        RecognitionListener listener = new RecognitionListener() {
            @Override
            public void onResults(Bundle results) {
                // Destroyed first because one result set ends this listening session.
                recognizer.destroy();
                ArrayList<String> voiceResults = results
                        .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (voiceResults == null) {
                    MyLog.addMessage("No voice results");
                } else {
                    MyLog.addMessage("Printing matches: ");
                    for (String match : voiceResults) {
                        Log.d(TAG,match);
                    }
                    // Only the top match is used. If searchPressed has already added its text
                    // watcher, setting the text refilters the search list at once, so the check
                    // below sees results for this text.
                    searchEditText.setText(voiceResults.get(0));

                    // A single exact name match starts playing right away
                    if(radioManager.getOrderedSearchRadioStationList().size() == 1 && radioManager.getOrderedSearchRadioStationList().get(0).getR_name().toLowerCase().equals(searchEditText.getText().toString().toLowerCase())){
                        // Goes through the shared row listener, so it loads the station exactly
                        // like a tap.
                        onclick.onItemClick(radioManager.getOrderedSearchRadioStationList().get(0));
                    }

                }
            }

            @Override
            public void onReadyForSpeech(Bundle params) {
                MyLog.addMessage("Ready for speech");
            }

            @Override
            public void onError(int error) {
                // The raw error code is logged, no retry is made, and the popup still closes on
                // the timer.
                MyLog.addMessage(
                        "Error listening for speech: " + error);
                recognizer.destroy();
            }

            @Override
            public void onBeginningOfSpeech() {
                MyLog.addMessage("Speech starting");
            }

            @Override
            public void onBufferReceived(byte[] buffer) {
            }

            @Override
            public void onEndOfSpeech() {
            }

            @Override
            public void onEvent(int eventType, Bundle params) {
            }

            @Override
            public void onPartialResults(Bundle partialResults) {
            }

            @Override
            public void onRmsChanged(float rmsdB) {

            }
        };
        recognizer.setRecognitionListener(listener);

        // Listening runs in the background, and results arrive through the listener set above.
        recognizer.startListening(intent);

        // Listening stops and the popup closes after five seconds
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The popup is dismissed here whether or not any result arrived.
                recognizer.stopListening();
                pw.dismiss();
            }
        }, 5000);
    }

    /**
     * Enters search mode. Every text change refilters the manager's search list from the field and
     * shows it. The navigation bar fades out over 300 ms and is removed from the layout, then
     * actionBar is shown and faded in over another 300 ms.
     */
    @Click(R.id.searchButton)
    public void searchPressed(){
        MyLog.addMessage("SEARCH CLICKED!");
        listState = ListState.SEARCH;

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the whole field text rather than the changed range, so the filter always
                // matches what is on screen.
                radioManager.filterSearchStations(searchEditText.getText().toString());
                mAdapter.setDataset(radioManager.getOrderedSearchRadioStationList());
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        naviBar.animate().alpha(0.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                naviBar.setVisibility(View.GONE);
                // Made visible before its fade-in. After an earlier closePressed it starts from
                // alpha 0.
                actionBar.setVisibility(View.VISIBLE);

                actionBar.animate().alpha(1.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                    }
                });
            }
        });
    }

    /**
     * Leaves search mode. It hides the keyboard, reorders by the current order, shows the ordered
     * full list, and then swaps the bars back with the same two 300 ms fades.
     */
    @Click(R.id.closeButton)
    void closePressed(){
        dismissKeyboard();
        listState = ListState.ORDER;

        radioManager.orderRadioStations(orderState);
        mAdapter.setDataset(radioManager.getOrderedRadioStationList());
        mAdapter.notifyDataSetChanged();

        actionBar.animate().alpha(0.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                actionBar.setVisibility(View.GONE);
                naviBar.setVisibility(View.VISIBLE);
                naviBar.animate().alpha(1.0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                    }
                });
            }
        });
    }

    /**
     * Shared row click listener, also used by voice search for a single exact match. It always
     * loads the station as a normal pick, never as a deep link.
     */
    final RadioListAdapter.OnItemClickListener onclick = new RadioListAdapter.OnItemClickListener() {
        @Override public void onItemClick(RadioStation item) {
            loadRadio(item, false);
        }
    };

    /**
     * Runs once views and beans are injected. It records the traffic baseline, sets bar
     * visibility, builds the settings menu, picks one or two grid columns by orientation, and
     * chooses the first list to show. It also registers refreshData with the radio manager so
     * manager updates redraw the list.
     */
    @AfterViews
    public void init(){

        // These counters cover all device traffic since boot, not just this app. The data traffic
        // menu subtracts this value.
        startedDatatraffic = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();
        preferences = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        logoImage.setImageResource(R.drawable.logo_big);
        naviBar.setVisibility(View.VISIBLE);
        actionBar.setVisibility(View.GONE);
        initSettingsMenu();

        // Looked up through the activity, so the list view must already be in the activity's view
        // tree at this point.
        recyclerView = getActivity().findViewById(R.id.my_recycler_view);
        recyclerView.setHasFixedSize(true);

        // Portrait uses one column and any other orientation uses two. onConfigurationChanged
        // repeats this rule on rotation.
        if(getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutManager = new GridLayoutManager(getActivity(), 1);
        }else{
            layoutManager = new GridLayoutManager(getActivity(), 2);
        }

        recyclerView.setLayoutManager(layoutManager);

        // The adapter is built with the liked list first. likedPressed then flips listState from
        // ORDER to LIKE, sets the filled heart and refilters, which needs mAdapter to exist
        // already.
        if(BillingFactory.getInstance(getActivity()).allowRestrictedArea() && preferences.getBoolean(SettingsActivity.SETTINGS_SAVE_FAV_SELECTED_KEY, false) ){
            mAdapter = new RadioListAdapter(getActivity(), radioManager.getOrderedLikedRadioStationList());
            likedPressed();
        }else{
            // On this path the saved-favourites flag is written as false, whether restricted
            // access was denied or the flag was already off.
            preferences.edit().putBoolean(SettingsActivity.SETTINGS_SAVE_FAV_SELECTED_KEY, false).apply();
            // Reads the index saved by orderPressed, where an empty result means no order was
            // saved. Example: the text "2 " is trimmed and selects orderes[2], which is POP_DESC.
            String order = networkManager.readFile(getActivity().getApplicationContext().getFilesDir().getAbsolutePath()+"/.defaultOrderBy");
            if(!order.equals("")){
                orderState = orderes[Integer.parseInt(order.trim())];
                radioManager.orderRadioStations(orderState);
                mAdapter = new RadioListAdapter(getActivity(), radioManager.getOrderedRadioStationList());
            }else{
                mAdapter = new RadioListAdapter(getActivity(), radioManager.getRadioStationList());
            }
        }

        mAdapter.setOnItemClickListener(onclick);

        recyclerView.setAdapter(mAdapter);

        mSwipeRefreshLayout.setOnRefreshListener(this);

        // An empty list right after start is reported to the user as a missing connection.
        if (mAdapter.getItemCount() == 0){
            Toast.makeText(getActivity().getApplicationContext(), "NO INTERNET CONNECTION!", Toast.LENGTH_LONG).show();
        }
         // refreshData moves its work onto the UI thread, so the manager may call this delegate
         // from any thread.
         radioManager.addDelegate(()-> {
             refreshData();
         });
    }

    /**
     * Fills the settings dropdown with localized labels and icons. A lottery entry is added when
     * the cached app config has game layer 1 and no lottery answer has been recorded. The last
     * entry has an empty label and icon 0 and acts as the resting selection, so any real pick
     * counts as a change and the listener can reset back to it.
     */
    protected void initSettingsMenu(){
        spinnerStatePressed = false;

        String [] items = null;
        int [] images = null;

        boolean lotteryBought = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("lotteryBought", false);

        // The cached config is checked for null before its game layer is read.
        if(networkManager.getAppConfigFromCache() != null && networkManager.getAppConfigFromCache().getGameLayer() == 1 && !lotteryBought ){
            items = new String[]{  networkManager.getLocalized("app-order_title"), networkManager.getLocalized("app-settings-contact"), networkManager.getLocalized("app-settings-datatraffic"), networkManager.getLocalized("app-settings-doze"), networkManager.getLocalized("app-settings-subscription"), networkManager.getLocalized("app-other-settings") , networkManager.getLocalized("app-lottery-title"),""};
            images = new int[]{ R.drawable.nyilak, R.drawable.ic_envelope_regular, R.drawable.ic_cloud_download_white_32dp, R.drawable.ic_all_inclusive_black_32dp, R.drawable.ic_money_bill_alt_regular, R.drawable.ic_cog_solid, 0,0 };
        }else{
            items = new String[]{  networkManager.getLocalized("app-order_title"), networkManager.getLocalized("app-settings-contact"), networkManager.getLocalized("app-settings-datatraffic"), networkManager.getLocalized("app-settings-doze"), networkManager.getLocalized("app-settings-subscription"), networkManager.getLocalized("app-other-settings") ,""};
            images = new int[]{ R.drawable.nyilak, R.drawable.ic_envelope_regular, R.drawable.ic_cloud_download_white_32dp, R.drawable.ic_all_inclusive_black_32dp, R.drawable.ic_money_bill_alt_regular, R.drawable.ic_cog_solid, 0 };
        }

        SpinnerAdapter adapter = new SpinnerAdapter(getActivity().getApplicationContext(),
                items, images);

        adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);

        spinner.setAdapter(adapter);
        // Selects the blank last entry without animation. The menu returns to it after every
        // handled pick.
        spinner.setSelection(items.length-1, false);
        // Copied into an effectively final local so the anonymous listener can read it.
        String [] finalItems = items;
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                Bundle bundle = new Bundle();
                // Selection events that come from setSelection or layout are ignored unless the
                // settings button has just set the flag.
                if(spinnerStatePressed == false){
                    return;
                }
                // Cleared at once so that the reset to the blank entry at the end cannot run a
                // second action.
                spinnerStatePressed = false;

                // Entries are matched by their localized label, not by position, because the
                // lottery entry changes the list length. If two keys localize to the same text,
                // the first matching branch wins.
                if(finalItems[position].equals( networkManager.getLocalized("app-order_title"))){
                    orderPressed();
                    bundle.putString("menu","order");
                }else if(finalItems[position].equals( networkManager.getLocalized("app-settings-contact"))){
                    try {

                        // When the messaging package is installed, contact opens a web link.
                        // Otherwise an email draft is opened.
                        if(messengerInstalled()){
                            Intent msgIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.me/station-portal.example"));
                            startActivity(msgIntent);
                        }else{

                            String versionName = "";
                            String versionCode = "";

                            // If the version lookup fails, both strings stay empty and the subject
                            // ends in "App -". With name N and code C, the subject ends in "App
                            // N-C".
                            try {
                                PackageInfo pInfo = getActivity().getApplicationContext().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                                versionName = pInfo.versionName;
                                versionCode = String.valueOf(pInfo.versionCode);
                            } catch (PackageManager.NameNotFoundException e) {

                            }

                            Intent mIntent = new Intent(Intent.ACTION_SENDTO);
                            // The address is info@ followed by the app host string resource.
                            mIntent.setData(Uri.parse("mailto:info@"+getString(R.string.apphost)));
                            mIntent.putExtra(Intent.EXTRA_SUBJECT, networkManager.getLocalized("app-settings-contact")+" - App "+versionName+"-"+versionCode);

                            startActivity(mIntent);
                        }
                        bundle.putString("menu","contact");


                    }catch(Exception e){

                    }
                }else if(finalItems[position].equals( networkManager.getLocalized("app-settings-subscription"))){

                    String title = networkManager.getLocalized("app-settings-subscription");

                    // Users who already have restricted access get an info dialog whose text
                    // depends on the active billing store. Others get the payment layer, and any
                    // failure there goes to the admin log.
                    if(BillingFactory.getInstance( getActivity()).allowRestrictedArea()){

                        String description = networkManager.getLocalized(BillingFactory.getInstance( getActivity()).isIsGoogleStoreActive() ? "app-subscription-live" : "app-subscription-live-hw");

                        String actionName = networkManager.getLocalized("app-ok");
                        DialogBoxService.getInstance().showDialog(getActivity(), title, description, actionName, 0, null);
                    }else{
                        try {
                            BillingFactory.getInstance( getActivity()).openPaymentLayer(getActivity(),  title);
                        }catch (Exception e){
                            networkManager.sendLogToAdmin(e);
                        }

                    }
                    bundle.putString("menu","subscription");
                }else if(finalItems[position].equals( networkManager.getLocalized("app-settings-datatraffic"))){
                    long rx = TrafficStats.getTotalRxBytes();
                    long tx = TrafficStats.getTotalTxBytes();

                    // UNSUPPORTED means the device does not track these counters, so only a notice
                    // is shown.
                    if (rx==TrafficStats.UNSUPPORTED || tx==TrafficStats.UNSUPPORTED) {
                        DialogBoxService.getInstance().showDialog(getActivity(), networkManager.getLocalized("app-settings-datatraffic"),  networkManager.getLocalized("app-datatraffic-nosupport"), networkManager.getLocalized("app-ok"), 0, null);
                    } else {

                        long tot = rx+tx;
                        // Shows traffic since init in whole megabytes, rounded down by integer
                        // division. Example: 5,000,000 bytes since start gives 5000000/1024/1024 =
                        // 4 MB. The text carries HTML tags.
                        String title = "<br>"+networkManager.getLocalized("app-datatraffic-size")+" <font color=\"#FF0000\">"+((tot-startedDatatraffic)/1024/1024)+"MB </font>";
                        title += "<br><br><br>"+networkManager.getLocalized("app-datatraffic-dscr")+"<br>";

                        DialogBoxService.getInstance().showDialog(getActivity(), networkManager.getLocalized("app-settings-datatraffic"), title, networkManager.getLocalized("app-ok"), 0, null);
                    }
                    bundle.putString("menu","datatraffic");
                }else if(finalItems[position].equals( networkManager.getLocalized("app-settings-doze"))){
                    // The battery, other settings and lottery branches put no menu key in the
                    // bundle, so their event is logged with an empty bundle.
                    getBatteryPermission(getActivity());
                }else if(finalItems[position].equals( networkManager.getLocalized("app-other-settings"))){
                    Intent intent = new Intent(getActivity(), SettingsActivity_.class);
                    startActivity(intent);
                }else if(finalItems[position].equals( networkManager.getLocalized("app-lottery-title"))) {
                    showLotteryDialog();
                }


                // Logged for every pick that passes the flag check, whether or not any branch
                // matched.
                firebaseManager.logEvent("settings_menu_click", bundle);
                // Resets to the blank entry so the same item can be picked again next time.
                spinner.setSelection(finalItems.length-1,false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                spinnerStatePressed = false;
            }
        });

        // The settings button belongs to the activity layout and is looked up there.
        ImageButton settings = getActivity().findViewById(R.id.settings);

        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Arms the flag, then opens the dropdown from code.
                spinnerStatePressed = true;
                spinner.performClick();

            }
        });
    }

    /**
     * Offers battery whitelisting once. It skips when the "default" preference flag is already set
     * or when the localized text for the key equals the key itself. The flag is written only after
     * the dialog is shown, so a null whitelist intent leaves the offer open for a later call.
     */
    public void openBatteryPermissionIfNeed(Activity activity){
        if(!activity.getSharedPreferences("default", Context.MODE_PRIVATE).getBoolean("openBatteryPermissionIfNeed", false)){
            if(!networkManager.getLocalized("app-battery-optimization").equals("app-battery-optimization")){
                Intent intent = PowerSaverHelper.prepareIntentForWhiteListingOfBatteryOptimization(activity, activity.getApplicationContext().getPackageName(), false);

                if(intent != null){
                    DialogBoxService.getInstance().showDialog(activity, networkManager.getLocalized("app-settings-doze"),
                            networkManager.getLocalized("app-battery-optimization"),
                            networkManager.getLocalized("app-ok"),  0, new Callback<Integer>() {
                        @Override
                        public void handle(Integer resultCode) {
                            // Confirming runs the same path as the battery menu entry, then closes
                            // the dialog.
                            getBatteryPermission(activity);
                            DialogBoxService.getInstance().closeDialogBox();
                        }
                    }, null, networkManager.getLocalized("app-cancel"));

                    activity.getSharedPreferences("default", Context.MODE_PRIVATE).edit()
                            .putBoolean("openBatteryPermissionIfNeed", true).apply();
                }
            }
        }
    }

    /**
     * Starts the whitelisting screen with request code 114 when the helper returns an intent, so
     * the result goes to the activity. A failed launch is sent to the admin log and reported as
     * failure (0). A null intent is reported as success (1).
     */
    public void getBatteryPermission(Activity activity){
        Intent intent = PowerSaverHelper.prepareIntentForWhiteListingOfBatteryOptimization(activity, activity.getApplicationContext().getPackageName(), false);
        if(intent != null){
            try{
                activity.startActivityForResult(intent, 114);
            }catch(Exception e){
                networkManager.sendLogToAdmin(e);

                batteryPermissionEnd(0);
            }
        }else{
            batteryPermissionEnd(1);
        }
    }

    /**
     * Zero shows the failure toast and any other code shows the success toast. The code is also
     * sent as an analytics event.
     */
    public void batteryPermissionEnd(int resultCode){
        if(resultCode == 0){
            Toast.makeText(getActivity().getApplicationContext(), networkManager.getLocalized("app-permission-faild"), Toast.LENGTH_LONG).show();
        }else{
            Toast.makeText(getActivity().getApplicationContext(), networkManager.getLocalized("app-permission-success"), Toast.LENGTH_LONG).show();
        }
        firebaseManager.logEvent("battery_permission", ""+resultCode);
    }

    /**
     * Checks whether a fixed package is installed. The lookup throws when the package is absent,
     * which leaves the result false.
     */
    public boolean messengerInstalled(){
        boolean installed = false;
        try {
            getActivity().getApplicationContext().getPackageManager().getApplicationInfo("com.facebook.orca", 0 );
            installed = true;

        } catch( final PackageManager.NameNotFoundException e ) {
        }
        return installed;
    }

    /**
     * Redraws the list for the current mode on the UI thread and ends any refresh spinner. It does
     * nothing when the fragment has no activity. In search mode with an empty field, the old data
     * is kept, but the change notice and empty check still run.
     */
    private void refreshData() {
        if(getActivity() != null){
            getActivity().runOnUiThread (() -> {

                if(listState == ListState.ORDER){
                    if(orderState == OrderState.DEFAULT){
                        mAdapter.setDataset(radioManager.getRadioStationList());
                    }else{
                        mAdapter.setDataset(radioManager.getOrderedRadioStationList());
                    }
                }else if(listState == ListState.LIKE){
                    mAdapter.setDataset(radioManager.getOrderedLikedRadioStationList());
                }else if(listState == ListState.SEARCH){
                    if(!searchEditText.getText().toString().equals("")){
                        mAdapter.setDataset(radioManager.getOrderedSearchRadioStationList());
                    }
                }

                mAdapter.notifyDataSetChanged();
                if (mAdapter.getItemCount() == 0){
                    Toast.makeText(getActivity().getApplicationContext(), "NO INTERNET CONNECTION!", Toast.LENGTH_LONG).show();
                }

                // A failure to stop the spinner is logged locally and to the admin instead of
                // being thrown.
                try {
                    mSwipeRefreshLayout.setRefreshing(false);
                }catch (Exception e){
                    networkManager.sendLogToAdmin(e);

                    MyLog.addMessage("mSwipeRefreshLayout.setRefreshing", e);
                }
            });
        }
    }

    /**
     * Makes a station current and switches the player UI to it. It sets the previous station's
     * podcast status to 1, resets the new item to station type 0 with no podcast (-1), hides the
     * keyboard and logs the pick. The rest is posted to run later: the network and server check,
     * stopping any recording, clearing song details, setting index 0 and the current station, and
     * moving the bottom bar.
     */
    public void loadRadio(RadioStation item, Boolean openByDeeplink) {
        MyLog.addMessage("LOAD RADIOOOO!");
        final MainActivity activity = ((MainActivity)getActivity());
        // A detached fragment has no activity, so nothing is loaded.
        if(activity == null){
            return;
        }

        if(radioManager.getActualStation() != null){
            ((MainActivity)playerManager.getActivity()).getPlayerFragment().getPodcastListFragment().setPausePlayPodcastStatus(radioManager.getActualStation().getActPodcastIndex(), 1);
        }

        item.setStationType(0);
        item.setActPodcastIndex(-1);

        dismissKeyboard();

        Bundle bundle = new Bundle();
        bundle.putString("station_id", item.getRid());
        bundle.putString("station_name", item.getR_name());
        firebaseManager.logEvent("radio_Station_selected", bundle);
        firebaseManager.logPageView(playerManager.getActivity(), item.getR_urlname());
        // A delay of 0 still defers the body to a later pass of the message queue, after the
        // current click handling ends.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // An empty server list is treated like having no network, and only the error toast
                // is shown.
                if(!radioManager.isNetworkAvailable() || item.getServers().size() <= 0){
                    Toast.makeText(getActivity(), networkManager.getLocalized("app-network_error"),
                            Toast.LENGTH_SHORT).show();
                }else{
                    // When restricted access is allowed, a running recording is stopped before
                    // switching stations.
                    if(BillingFactory.getInstance( getActivity()).allowRestrictedArea()){
                        if(playerManager.isRecording()){
                            ((MainActivity)getActivity()).getPlayerFragment().nowPlayingFragment.playPauseRecord(false);
                        }
                    }

                    playerManager.setSongDetails(null);
                    playerManager.setCurrentIndex(0);
                    radioManager.setActualStation(item);

                    if(getActivity() != null){
                        ((MainActivity)getActivity()).moveBottomBar(true);
                        ((MainActivity)getActivity()).getPlayerFragment().resetToNowPlaying(openByDeeplink);
                    }

                    // For a deep-link open, the radio manager's canConnect is set to false after
                    // the player reset.
                    if(openByDeeplink){
                        radioManager.setCanConnect(false);
                    }

                    firebaseManager.logPageView(getActivity(), item.getR_urlname());
                }
            }
        }, 0);
    }

    /**
     * Rebuilds the grid with the same one or two column rule when the configuration changes while
     * this fragment stays alive.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            layoutManager = new GridLayoutManager(getActivity(),1);
        } else{
            layoutManager = new GridLayoutManager(getActivity(),2);
        }

        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * Uses the search field's window token to ask the input method manager to hide the soft
     * keyboard.
     */
    private void dismissKeyboard(){
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
    }

    /**
     * Refetches stations and popups, stores them in their managers, and redraws through
     * refreshData, which also stops the spinner.
     */
    @Override public void onRefresh() {
        mSwipeRefreshLayout.setRefreshing(true);

        networkManager.getRadioStations( new Callback2<List<RadioStation>, List<NotificationPopup>>(){
            @Override
            public void handle(List<RadioStation> radioStations, List<NotificationPopup> notificationPopups) {
                radioManager.setRadioStationList(radioStations);
                notificationPopupManager.setNotificationPopups(notificationPopups);
                refreshData();
            }
        });

    }

    /**
     * Shows the lottery dialog until the user answers. Sending and skipping both set
     * lotteryBought, which stops this dialog and removes the lottery entry the next time the
     * settings menu is built.
     */
    public void showLotteryDialog() {

        SharedPreferences settingPreferences = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        boolean lotteryBought = settingPreferences.getBoolean("lotteryBought", false);

        if(lotteryBought)
            return;



        DialogBoxService.getInstance().showLotteryDialog(getActivity(), networkManager.getLocalized("app-lottery-title"),  networkManager.getLocalized("app-lottery-descr"), networkManager.getLocalized("app-ok"), networkManager.getLocalized("app-lottery-no"), new DialogBoxService.LotteryCallback() {
            @Override
            public void onLotterySent() {
                settingPreferences.edit().putBoolean("lotteryBought", true).apply();
            }

            @Override
            public void onLotterySkipped() {
                settingPreferences.edit().putBoolean("lotteryBought", true).apply();
            }
        });
    }

    /**
     * Log tag used when printing each recognized voice match.
     */
    private String TAG = "TAG";
}
