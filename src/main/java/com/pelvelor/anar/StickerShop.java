/*
 * Runs a sticker store screen with two swipeable pages, free and paid, each a list that fills from
 * the server in pages and loads more when scrolled to its end, above a flipper that cycles
 * promoted packs. onCreate builds the state in setUp, wires the pager, then fetches the promoted
 * packs and the first free page; the paid page is fetched the first time it is shown. Each fetch
 * is an async task whose onPostExecute parses the JSON, marks packs already downloaded through
 * DatabaseHelper and rebuilds the list adapter. A tap on a list row or a promoted cover opens
 * StickerPage with the pack's details and its pay and download state. Two broadcast receivers,
 * registered in setUp and unregistered in onDestroy, refresh one row after a download or a
 * purchase.
 */
package com.pelvelor.anar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.android.volley.toolbox.ImageLoader;
import com.pelvelor.anar.asyncAbstracts.GetAvailableStickersAsync;
import com.pelvelor.anar.dataUtils.UserDetails;
import com.pelvelor.anar.mainAdapters.NewStickersAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own row-click, scroll and cover-click listener; the view id of the list or
 * the tag of the cover tells which source fired.
 */
public class StickerShop extends ActionBarActivity implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener, android.view.View.OnClickListener {
    //for  Images
    private ImageLoader imageLoader;
    /**
     * Holds one NetworkImageView per promoted pack, added by setFlipperImage.
     */
    private ViewFlipper stickerFlipper;

    private DatabaseHelper db;
    /**
     * Set by register so onDestroy unregisters the receivers only if they were registered.
     */
    private boolean registered;

    /**
     * Backing list for the free page; it only grows, each new page being appended, and the adapter
     * is rebuilt over it.
     */
    private ArrayList<StickerPackageObject> freeStickerPackList;
    private NewStickersAdapter freeStickerPackAdapter;
    private ListView freeStickerList;
    private ArrayList<StickerPackageObject> commercialStickerPackList;
    private NewStickersAdapter commercialStickerPackAdapter;
    private ListView commercialStickerList;

    //NETWORK STATES
    private NetworkHandler networkHandlerObj;
    /**
     * Supplies the token that is the first parameter of every fetch, and is asked to check the
     * token when the server answers authentication_required.
     */
    OAuthHandler oAuthHandlerDownloadObj;

    /**receivers for the sticker download and purchase broadcasts*/
    private StickerReceiver sReceiver;
    private StickerPurchasedReceiver spReceiver;
    /**
     * Separate filters so download and purchase broadcasts reach their own receiver.
     */
    private IntentFilter stickerFilter, stickerReceivedeFilter;

    /**paging state of the free and paid lists*/
    private boolean freeLoading = false, freeIsLast=false;
    /**
     * A loading flag stops a second "more" request while one is in flight; an is-last flag stops
     * paging once a "more" request returns no stickers.
     */
    private boolean paidLoading = false, paidIsLast=false;

    /**for progress bars*/
    private ProgressBar stickersProgres;
    /**
     * Both pages inflate a progress bar with the same id, so each page's bar is kept in its own
     * field.
     */
    private ProgressBar cstickersProgres;
    //for free and paid
    private boolean freeClicked=false,paidClicked=false;

    /**
     * Order matters: setUp must run before the network calls below, since it creates
     * networkHandlerObj and oAuthHandlerDownloadObj that they use.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.sticker_shopr_str));

        /**set the contentview*/
        setContentView(R.layout.sticker_shop);

        /**set up the items*/
        setUp();
        /** viewPager */
        sticker_title_free = (TextView)findViewById(R.id.sticker_title_free);
        sticker_title_commercial = (TextView)findViewById(R.id.sticker_title_commercial);
        stickerPager = (ViewPager)findViewById(R.id.sticker_viewpager);
        // The adapter's instantiateItem fills freeStickerList, commercialStickerList and the
        // progress bar fields, so those stay null until each page is built.
        stickerViewPagerAdapter = new StickerViewPagerAdapter();
        stickerPager.setAdapter(stickerViewPagerAdapter);
        // Swiping between pages goes through the same handlers as tapping the titles, so the title
        // colours and first-time loading stay in one place.
        stickerPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        freeOnClick(null);
                        break;
                    case 1:
                        paidOnClick(null);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The first free page is loaded right below and freeClicked is set to true, so a later
        // freeOnClick will not fetch it again.
        stickerPager.setCurrentItem(1);
        //ask promoted sticker
        if(networkHandlerObj.isOnline()){
            /**get the promoted sticker*/
            getPromotedStickers();
            GetAvailableSticker task=new GetAvailableSticker("firstLoading",true);
            freeClicked=true;
            // Parameters in order: token, offset (null for the first page), the literal "30", the
            // density bucket from screenSize and the filter name.
            task.execute(new String[]{oAuthHandlerDownloadObj.tokenReturn(),null,"30",screenSize(),"free"});

        } else {
            networkHandlerObj.noInternetDialog(getString(R.string.no_internet_dialog_title),
                    getString(R.string.no_internet_dialog_msg),
                    getString(R.string.setting_string_for_dialogbox),
                    getString(R.string.cancel_string_for_dialogbox));
        }
    }

    /**
     * Title labels that act as tabs; the selected one is black and the other grey_500.
     */
    TextView sticker_title_free, sticker_title_commercial;
    /**
     * Public with a View parameter so it can serve as a click handler for the title, and is called
     * with null from the page listener.
     */
    public void freeOnClick(View v) {
        stickerPager.setCurrentItem(0);
        sticker_title_free.setText("\u0631\u0627\u06cc\u06af\u0627\u0646");
        sticker_title_free.setTextColor(Color.BLACK);
        sticker_title_commercial.setText(getString(R.string.sticker_shop_title_commercial));
        sticker_title_commercial.setTextColor(getResources().getColor(R.color.grey_500));

        //if Free list is opened for the first time
        if(!freeClicked) {
            //check the connecivity
            if(networkHandlerObj.isOnline()){
                // freeClicked is set only when a request is actually sent; offline, the flag stays
                // false so the next selection of the page tries again.
                GetAvailableSticker task=new GetAvailableSticker("firstLoading",true);
                freeClicked=true;
                task.execute(new String[]{oAuthHandlerDownloadObj.tokenReturn(),null,"30",screenSize(),"free"});

            } else {
                networkHandlerObj.noInternetDialog(getString(R.string.no_internet_dialog_title),
                        getString(R.string.no_internet_dialog_msg),
                        getString(R.string.setting_string_for_dialogbox),
                        getString(R.string.cancel_string_for_dialogbox));
            }
        }
    }

    /**
     * Mirror of freeOnClick for page 1, loading the paid list with isFree false so results go to
     * the commercial list and its progress bar.
     */
    public void paidOnClick(View v) {
        stickerPager.setCurrentItem(1);
        sticker_title_free.setText("\u0631\u0627\u06cc\u06af\u0627\u0646");
        sticker_title_free.setTextColor(getResources().getColor(R.color.grey_500));
        sticker_title_commercial.setText(getString(R.string.sticker_shop_title_commercial));
        sticker_title_commercial.setTextColor(Color.BLACK);
        //if Paid list is opened for the first time
        if(!paidClicked) {
            //check the connecivity
            if(networkHandlerObj.isOnline()){
                // An error status from the server resets paidClicked in onPostExecute, so the
                // first page is retried on the next selection.
                paidClicked=true;
                GetAvailableSticker task=new GetAvailableSticker("firstLoading",false);
                task.execute(new String[]{oAuthHandlerDownloadObj.tokenReturn(),null,"30",screenSize(),"paid"});

            } else {
                networkHandlerObj.noInternetDialog(getString(R.string.no_internet_dialog_title),
                        getString(R.string.no_internet_dialog_msg),
                        getString(R.string.setting_string_for_dialogbox),
                        getString(R.string.cancel_string_for_dialogbox));
            }
        }
    }


    /**set up the some resources used in this module*/
    public void setUp(){
        // Called once from onCreate after setContentView, since findViewById needs the layout
        // inflated.
        imageLoader=AnarController.getInstance().getImageLoader();
        stickerFlipper= (ViewFlipper) findViewById(R.id.sticker_flipper);
        networkHandlerObj=new NetworkHandler(this);
        oAuthHandlerDownloadObj=new OAuthHandler(this);
        freeStickerPackList=new ArrayList<StickerPackageObject>();
        //commercialListView
        commercialStickerPackList=new ArrayList<StickerPackageObject>();
        //db
        db=new DatabaseHelper(this);
        //receiver
        sReceiver=new StickerReceiver();
        spReceiver=new StickerPurchasedReceiver();
        //Intent Filter
        stickerFilter=new IntentFilter();
        stickerReceivedeFilter=new IntentFilter();
        // Receivers are registered here, during onCreate, and stay registered until onDestroy.
        register();

    }

    /**private method which loads the promoted stickers*/
    private void getPromotedStickers(){
        // Uses the same task base class as the lists but with null offset and count and the
        // "promoted" filter; results go to the flipper, not a list.
        if(networkHandlerObj.isOnline()){
            GetPromotedSticker task=new GetPromotedSticker();
            task.execute(new String[] {oAuthHandlerDownloadObj.tokenReturn(),null,null,screenSize(),"promoted"});
        } else {
            networkHandlerObj.noInternetDialog(getString(R.string.no_internet_dialog_title),
                    getString(R.string.no_internet_dialog_msg),
                    getString(R.string.setting_string_for_dialogbox),
                    getString(R.string.cancel_string_for_dialogbox));
        }
    }


    /**private method which adds a promoted sticker cover to the flipper*/
    private void setFlipperImage(StickerPackageObject tag){
            // Each cover keeps its StickerPackageObject as its tag; onClick reads that tag back to
            // build the StickerPage intent.
            com.android.volley.toolbox.NetworkImageView promotedStickerCover = new com.android.volley.toolbox.NetworkImageView(getApplicationContext());
            promotedStickerCover.setAdjustViewBounds(false);
            promotedStickerCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            promotedStickerCover.setImageUrl(tag.getCoverImageUrl(), imageLoader);
            promotedStickerCover.setTag(tag);
            promotedStickerCover.setOnClickListener(this);
            // Covers are appended in response order; flipping starts only after all of them have
            // been added.
            stickerFlipper.addView(promotedStickerCover);
    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        //if user scrolled to the end of the list
        int mLastItem=firstVisibleItem+visibleItemCount;
        // Fires when the last row is visible, e.g. firstVisibleItem 22 plus visibleItemCount 8
        // equals totalItemCount 30, so the next page is asked for.
        if(mLastItem==totalItemCount) {
            // This listener is attached only after an adapter exists, in onPostExecute, so the
            // adapter read below has already been built.
            if(view.getId()==R.id.commercial_sticker_list && !paidLoading && !paidIsLast){
                // The next page starts from the offset the adapter reports for its current
                // contents.
                String offset=String.valueOf(commercialStickerPackAdapter.getOffsetPackId());
                String filter="paid";
                boolean isFree=false;
                if(networkHandlerObj.isOnline()){
                    // Set before the task starts so further scroll events at the bottom send no
                    // duplicate request; onPostExecute clears it after a "more" response with
                    // status success.
                    paidLoading=true;
                    GetAvailableSticker task=new GetAvailableSticker("more",isFree);
                    task.execute(new String[]{oAuthHandlerDownloadObj.tokenReturn(),offset,"30",screenSize(),filter});
                } else {
                    networkHandlerObj.noInternetDialog(getString(R.string.no_internet_dialog_title),
                            getString(R.string.no_internet_dialog_msg),
                            getString(R.string.setting_string_for_dialogbox),
                            getString(R.string.cancel_string_for_dialogbox));
                }
            } else if(view.getId()==R.id.free_sticker_list && !freeLoading && !freeIsLast) {
                String offset=String.valueOf(freeStickerPackAdapter.getOffsetPackId());
                String filter="free";
                boolean isFree=true;
                if(networkHandlerObj.isOnline()){
                    freeLoading=true;
                    GetAvailableSticker task=new GetAvailableSticker("more",isFree);
                    task.execute(new String[]{oAuthHandlerDownloadObj.tokenReturn(),offset,"30",screenSize(),filter});
                }  else {
                    networkHandlerObj.noInternetDialog(getString(R.string.no_internet_dialog_title),
                            getString(R.string.no_internet_dialog_msg),
                            getString(R.string.setting_string_for_dialogbox),
                            getString(R.string.cancel_string_for_dialogbox));
                }
            }

        }
    }

    @Override
    public void onClick(View view) {
        // goToWebView tells StickerPage the pack must be paid for first; hasDownloaded tells it
        // the pack is already on the device.
        boolean goToWebView=false;
        boolean hasDownloaded=false,isExist=false;

        // Only covers added by setFlipperImage use this listener, so the tag is always a
        // StickerPackageObject.
        StickerPackageObject objInfo= (StickerPackageObject) view.getTag();
        //for indicating the paid status
        if (!objInfo.getPrice().equals("0") && !objInfo.getIsPurchased()) {
            //then the sticker needs to be bought, go to webview to activate the payment
            goToWebView = true;
        }

        if(objInfo.isDownloaded()) {
            //test whether the item is exists on the filesystem
            try {
                // The database saying downloaded is not enough; the pack folder must also exist on
                // external storage, otherwise hasDownloaded stays false.
                isExist=checkFileSystem(objInfo.getPackId());
            } catch (IOException e) {
                e.printStackTrace();
            }
            hasDownloaded=isExist;

        }
        // The position sent for a promoted pack is random: nextInt(101) gives 0 to 100 inclusive,
        // and adding 0 leaves that range.
        Random r = new Random();
        int pos = r.nextInt(100 + 1) + 0;

        // Same intent as a list row tap, so StickerPage handles promoted and listed packs alike.
        goToDownloadPage(objInfo.getTitle(), objInfo.getPackageDesc(),
                objInfo.getPackageContactImage() , objInfo.getPackId(),
                objInfo.getThumbnailPackUrl(), pos, objInfo.getPrice(),
                goToWebView, hasDownloaded);
    }

    /**
     * The list that fired picks the adapter: the free list id gives the free adapter, any other
     * list the commercial one.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        //get the right adapter according to the event
        NewStickersAdapter stickerPackAdapter;
        if (parent.getId() == R.id.free_sticker_list) {
            stickerPackAdapter=freeStickerPackAdapter;

        } else {
            stickerPackAdapter=commercialStickerPackAdapter;

        }
        boolean goToWebView=false;
        boolean hasDownloaded=false,isExist=false;

        //for indicating the paid status
        if (!stickerPackAdapter.getPrice(position).equals("0") && !stickerPackAdapter.isPurchased(position)) {
            //then the sticker needs to be bought, go to webview to activate the payment
            goToWebView = true;
        }

        // Same two-step check as onClick: marked downloaded in the database and its folder present
        // on disk.
        if(stickerPackAdapter.isDownloaded(position)) {
            //test whether the item is exists on the filesystem
            try {
                isExist=checkFileSystem(stickerPackAdapter.getPackId(position));
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A failed disk check (IOException) leaves isExist false, so the pack is shown as not
            // downloaded.
            if(!isExist) {
                hasDownloaded=false;
            } else
                hasDownloaded=true;

        }

        //then go to download page
        goToDownloadPage(stickerPackAdapter.getPackTitle(position), stickerPackAdapter.getPackDesc(position),
                stickerPackAdapter.getPackContactImage(position) , stickerPackAdapter.getPackId(position),
                stickerPackAdapter.getThumbnailPackUrl(position), position,stickerPackAdapter.getPrice(position),
                goToWebView,hasDownloaded);

    }

    /**
     * @param title the title of the pack
     * @param description the description of the item
     * @param contactImage the UrL of the contact image on sticker pack
     * @param packId the packId of the item which sends by Server
     * @param thumbnailPackImage the thumbnail image of the packImage
     * @param position the position for the list Item
     * @param price the price of the pack
     */
    private void goToDownloadPage(String title, String description, String contactImage, String packId, String thumbnailPackImage
            , int position, String price, boolean goToWebView, boolean hasDownloaded) {
        // All values travel as extras; StickerPage reads them by these exact key names.
        Intent downloadIntent=new Intent(this,StickerPage.class);

        downloadIntent.putExtra("title", title);
        downloadIntent.putExtra("description", description);
        downloadIntent.putExtra("contactImage", contactImage);
        downloadIntent.putExtra("packId", packId);
        downloadIntent.putExtra("thumbnailPackImage", thumbnailPackImage);
        // The receivers read a "position" extra from their broadcasts to refresh that row, so the
        // row position is passed along here.
        downloadIntent.putExtra("position", position);
        downloadIntent.putExtra("price", price);
        downloadIntent.putExtra("goToWebView", goToWebView);
        downloadIntent.putExtra("hasDownloaded", hasDownloaded);

        startActivity(downloadIntent);

    }

    //computing the screen density bucket
    private String screenSize() {
        // Maps the display density to a bucket name sent to the server so images come in a
        // matching size.
        float density= getResources().getDisplayMetrics().density;
        // Formatting to two decimals lets a density such as 1.3312501 match the string "1.33",
        // which an exact float comparison would miss.
        String s = String.format("%.2f", density);
        String phoneSize;
        // 0.75, 1, 1.5, 2 and 3 are exact in binary, so these equality tests hit when the platform
        // reports those values.
        if(density==0.75) {
            phoneSize="Android_ldpi";
        } else if (density==1) {
            phoneSize="Android_mdpi";
        } else if (s.equals("1.33")) {
            // A density of about 1.33 is sent as the hdpi bucket, the same as 1.5.
            phoneSize="Android_hdpi";
        }else if (density==1.5) {
            phoneSize="Android_hdpi";
        } else if (density==2) {
            phoneSize="Android_xhdpi";
        } else if (density==3) {
            phoneSize="Android_xxhdpi";
        } else {
            // Every density not listed ends here, e.g. 2.625 formats to "2.63", matches no branch
            // and is sent as Android_xxxhdpi.
            phoneSize="Android_xxxhdpi";
        }
        return phoneSize;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflator = getMenuInflater();
        inflator.inflate(R.menu.default_menu, menu);
        // Inflates default_menu; the Up button handled below comes from the action bar settings
        // made in onCreate.
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        // Returns true for every item, so all menu events count as handled here.
        return true;
    }

    /**
     * Public and callable more than once, but each call adds the action again and registers the
     * same receivers again.
     */
    public void register() {
        // The flag is set before the register calls, so onDestroy unregisters both receivers
        // whenever register has run.
        registered=true;
        stickerFilter.addAction("com.pelvelor.anar.STICKER_DOWNLOAD");
        stickerReceivedeFilter.addAction("com.pelvelor.anar.STICKER_PURCHASED");
        // The actions are plain broadcast names; the sender must use the exact strings added to
        // the filters above.
        registerReceiver(sReceiver,stickerFilter);
        registerReceiver(spReceiver,stickerReceivedeFilter);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Receivers must be unregistered before the activity goes away, or Android reports them as
        // leaked.
        if(registered) {
            unregisterReceiver(sReceiver);
            unregisterReceiver(spReceiver);
        }
    }

    //method for checking the existance of BundleId on the filesystem
    public boolean checkFileSystem(String BundleId) throws IOException {
        // True only for the one fixed id tested below or when each of /.anar, /.anar/Packs and
        // /.anar/Packs/<BundleId> exists under external storage.
        boolean exists=false;
        //test whether the file is bundled with app
        if(BundleId.equals("556597165fa320717589dfd9"))
            return true;
        // The parent folders are checked one level at a time; if either is missing the result is
        // false without testing the pack folder.
        File temp=new File(Environment.getExternalStorageDirectory()+"/.anar/");
        //check the existence of the app folder
        if(temp.exists()) {
            File temp1=new File(Environment.getExternalStorageDirectory()+"/.anar/Packs/");
            if(temp1.exists()) {
                //check the existence of the directory with certain BundleId
                String BundleUri=Environment.getExternalStorageDirectory()+"/.anar/Packs/"+BundleId;
                // Existence only is tested; the folder's contents are not looked at.
                File temp2=new File(BundleUri);
                if(temp2.exists()) {
                    exists=true;
                } else exists=false;
            } else exists=false;
        } else exists=false;
        return exists;
    }

    //pages of the free and paid lists
    private class StickerViewPagerAdapter extends PagerAdapter {
        /**
         * Reassigned on every instantiateItem, so it only holds the last page built.
         */
        View stickerView;
        LayoutInflater stickerLayoutInflater;

        @Override
        public int getCount() {
            // Exactly two pages: 0 is the free list and 1 the paid list, matching the switch in
            // onPageSelected.
            return 2;
        }
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so identity comparison is
            // enough.
            return view == object;
        }
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Placeholder replaced in both switch cases; a position other than 0 or 1 would add
            // this empty view.
            stickerView = new View(getApplicationContext());
            stickerLayoutInflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            switch (position) {
                case 0:
                    // Building a page also stores its list and progress bar in activity fields,
                    // which onPostExecute and onScroll use later.
                    stickerView=stickerLayoutInflater.inflate(R.layout.sticker_page_free, null, false);
                    freeStickerList = (ListView) (stickerView.findViewById(R.id.free_sticker_list));
                    freeStickerList.setOnItemClickListener(StickerShop.this);
                    stickersProgres = (ProgressBar)stickerView.findViewById(R.id.downloadstickers_progressbar);
                    break;
                case 1:
                    stickerView=stickerLayoutInflater.inflate(R.layout.sticker_page_commercial, null, false);
                    commercialStickerList = (ListView) (stickerView.findViewById(R.id.commercial_sticker_list));
                    commercialStickerList.setOnItemClickListener(StickerShop.this);
                    // Same view id as on the free page, but this lookup is scoped to the paid
                    // page's own view.
                    cstickersProgres = (ProgressBar)stickerView.findViewById(R.id.downloadstickers_progressbar);
                    break;
            }
            assert stickerView != null;
            // Index 0 puts the page first among the container's children; ViewPager lays pages out
            // by position, not child order.
            container.addView(stickerView, 0);
            return stickerView;
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }
    }

    StickerViewPagerAdapter stickerViewPagerAdapter;
    ViewPager stickerPager;

    // BroadcastReceiver for Download Request
    public class StickerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The sender must add a boolean "free" and an int "position"; a missing extra or
                // an adapter not yet built throws and is caught below.
                boolean isFree=intent.getExtras().getBoolean("free");
                if(isFree)
                    freeStickerPackAdapter.refreshList(intent.getExtras().getInt("position"));
                else
                    commercialStickerPackAdapter.refreshList(intent.getExtras().getInt("position"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    //BroadcastReceiver for Purchase events
    public class StickerPurchasedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Same extras as StickerReceiver, but the adapter updates the row for a purchase
                // rather than a download.
                boolean isFree=intent.getExtras().getBoolean("free");
                if(isFree)
                    freeStickerPackAdapter.refreshListAfterPurchase(intent.getExtras().getInt("position"));
                else
                    commercialStickerPackAdapter.refreshListAfterPurchase(intent.getExtras().getInt("position"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    //Async task methods
    //Get the paid and free stickers
    private class GetAvailableSticker extends GetAvailableStickersAsync {
        /**
         * "firstLoading" for the first page and "more" for later pages; only "more" updates the
         * paging flags.
         */
        private String loadType;
        /**
         * Selects which list, adapter, progress bar and flags the result updates.
         */
        private boolean isFree=true;
        public GetAvailableSticker(String loadType, boolean isFree) {
            this.loadType=loadType;
            this.isFree=isFree;
        }
        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            // The progress bar is hidden for every outcome, including errors and a null result.
            if(isFree)
                stickersProgres.setVisibility(ProgressBar.GONE);
            else
                cstickersProgres.setVisibility(ProgressBar.GONE);
            if (result!=null) {
                try {
                    // Any JSON field missing here or in a pack throws, is caught below, and stops
                    // parsing; packs already added stay in the list.
                    if (result.getString("status").equals("success")) {
                        // The value is not kept, but a response without "count" throws here and
                        // adds nothing.
                        result.getString("count");
                        // The user id from UserDetails scopes the database lookup of downloaded
                        // packs to the current user.
                        JSONArray stickers = result.getJSONArray("stickers");
                        //Get the user id

                        UserDetails user = new UserDetails(StickerShop.this);
                        String userName = user.returnUserId();
                        // The database is opened once for the whole loop and closed after it.
                        db.open();
                        for (int i = 0; i < stickers.length(); i++) {
                            JSONObject packObj = stickers.getJSONObject(i);
                            //get the values of each pack
                            String packId = packObj.getString("id");
                            String packTitle = packObj.getString("title");
                            String packDesc = packObj.getString("description");
                            String price = packObj.getString("price");
                            boolean isPurchased = packObj.getBoolean("isPurchased");
                            String downloadUrl = packObj.getJSONObject("download").getString("url");
                            //Get the info for mini card
                            String coverImage = packObj.getJSONObject("coverImage").getString("url");
                            String contactImage = packObj.getJSONObject("contactImage").getString("url");
                            //Get the thumbnail pack image;
                            String getThumbnailPackUrl= packObj.getJSONObject("thumbnailImage").getString("url");
                            //Check the downloaded status of pack
                            boolean isDownloaded = db.checkBundleExistance(packId, userName);

                            // The adapter is rebuilt and reattached after each pack, so when the
                            // loop ends the list shows every pack gathered so far, old pages
                            // included.
                            if (isFree) {
                                freeStickerPackList.add(new StickerPackageObject(packId, price, packTitle, downloadUrl, coverImage, packDesc, contactImage,isDownloaded,isPurchased,getThumbnailPackUrl));
                                // The scroll listener is attached only here, so paging starts once
                                // a first page has arrived.
                                freeStickerPackAdapter = new NewStickersAdapter(StickerShop.this, freeStickerPackList);
                                freeStickerList.setAdapter(freeStickerPackAdapter);
                                freeStickerList.setOnScrollListener(StickerShop.this);
                            } else {
                                commercialStickerPackList.add(new StickerPackageObject(packId, price, packTitle, downloadUrl, coverImage, packDesc, contactImage,isDownloaded,isPurchased,getThumbnailPackUrl));
                                commercialStickerPackAdapter = new NewStickersAdapter(StickerShop.this, commercialStickerPackList);
                                commercialStickerList.setAdapter(commercialStickerPackAdapter);
                                commercialStickerList.setOnScrollListener(StickerShop.this);
                            }
                        }
                        //close the database
                        db.close();
                        // A "more" page with no stickers marks the list as finished; e.g. a reply
                        // with 0 stickers sets freeIsLast to true and onScroll stops asking.
                        if(loadType.equals("more")) {
                            if(isFree) {
                                freeIsLast=(stickers.length()>0)? false:true;
                                freeLoading=false;
                            } else {
                                paidIsLast=(stickers.length()>0)? false:true;
                                paidLoading=false;
                            }
                        }
                    } else if (result.getString("status").equals("error")) {
                        // Resetting the clicked flag lets the next selection of the page retry the
                        // first load.
                        if(isFree)
                            freeClicked=false;
                        else paidClicked=false;
                        //check if ther's an authentication error
                        if(!result.isNull("error"))
                            if(result.getString("error").equals("authentication_required")) {
                                //token has been expired
                                oAuthHandlerDownloadObj.tokenChecker();
                            }
                    }
                } catch (JSONException j) {
                    j.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // A null result means no response was obtained; the lists stay as they were.
                Toast.makeText(StickerShop.this, getString(R.string.error_in_server_connection), Toast.LENGTH_LONG).show();
            }
        }
    }
    //Get the promoted sticker
    private class GetPromotedSticker extends GetAvailableStickersAsync {

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            if (result!=null) {
                try {
                    if(result.getString("status").equals("success")) {
                        result.getString("count");
                        // Same parsing as the list task, but each pack becomes a flipper cover
                        // instead of a list row.
                        JSONArray stickers=result.getJSONArray("stickers");
                        //Get the user id
                        UserDetails user=new UserDetails(StickerShop.this);
                        String userName=user.returnUserId();
                        db.open();
                        for (int i=0;i<stickers.length();i++) {
                            JSONObject packObj=stickers.getJSONObject(i);
                            //get the values of each pack
                            String packId=packObj.getString("id");
                            String packTitle=packObj.getString("title");
                            String packDesc=packObj.getString("description");
                            String price=packObj.getString("price");
                            boolean isPurchased=packObj.getBoolean("isPurchased");
                            // Promoted packs take their cover from "coverFrameImage", not
                            // "coverImage", so a reply lacking that field throws and no covers
                            // after it are added.
                            String downloadUrl=packObj.getJSONObject("download").getString("url");
                            //Get the info for mini card
                            String coverImage=packObj.getJSONObject("coverFrameImage").getString("url");
                            String contactImage=packObj.getJSONObject("contactImage").getString("url");
                            //Get the thumbnail pack image;
                            String getThumbnailPackUrl= packObj.getJSONObject("thumbnailImage").getString("url");
                            //Check the downloaded status of pack
                            boolean isDownloaded=db.checkBundleExistance(packId,userName);
                            // Built with the same constructor as list rows, so onClick reads the
                            // same getters from the tag.
                            StickerPackageObject flipperTag = new StickerPackageObject(packId, price, packTitle, downloadUrl, coverImage, packDesc, contactImage, isDownloaded,isPurchased,getThumbnailPackUrl);
                            // Covers are added one by one and startFlipping is called once the
                            // loop ends; a reply with zero packs still starts an empty flipper.
                            setFlipperImage(flipperTag);
                        }
                        //enable the animation
                        stickerFlipper.startFlipping();
                        //close the database
                        db.close();
                    } else if(result.getString("status").equals("error")) {
                        //check if ther's an authentication error
                        if(!result.isNull("error"))
                            if(result.getString("error").equals("authentication_required")) {
                                //token has been expired
                                oAuthHandlerDownloadObj.tokenChecker();
                            }
                    }
                } catch (JSONException j) {
                    j.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(StickerShop.this, getString(R.string.error_in_server_connection), Toast.LENGTH_LONG).show();
            }
        }
    }
}
