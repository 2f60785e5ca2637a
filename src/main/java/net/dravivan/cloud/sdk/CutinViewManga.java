/*
 * Builds a manga-style cut-in ad overlay and fills it in once ad data arrives. createLayout sizes
 * everything from the screen and orientation, builds a dimmed full-screen frame with a title bar,
 * a scrollable white manga strip, a bouncing scroll arrow and bottom buttons, then starts
 * AppCCloud. When that start succeeds, EditIconInfoTask fetches the CPI list off the UI thread,
 * picks one ad and downloads its icon, title and page bitmaps. Its onPostExecute then fills the
 * header, appends the pages and a clickable final image, and starts the arrow animation. The size
 * fields written by createLayout are read later by the task, so createLayout must run first.
 */
package net.dravivan.cloud.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

import net.dravivan.cloud.sdk.entity.HttpApp;

/**
 * Implements the cut-in view contract; the button click callbacks only flash the pressed button,
 * and all real work happens in createLayout and the nested task.
 */
final class CutinViewManga implements AppCCutinView.ICutInView{

	private static final String _PR_TYPE = "manga";
	private static final String _ICON_INFO_TYPE_CPI = "cpi";
	private static final String _ICON_INFO_TYPE_STORE = "store";
	private static final String _ICON_INFO_TYPE_CAMPAIGN = "campaign";

	/**
	 * Arrow that invites scrolling; it is given a bitmap and animation only after loading
	 * finishes, and the first touch on the scroll view hides it.
	 */
	private ImageView mArrowImage;
	private ImageView mTitleImage;
	private ImageView mIconView;
	/**
	 * Square side in pixels of the close button, the app icon and the title height. It is set by
	 * createLayout and read later by EditIconInfoTask.
	 */
	private int mCancelBtnSize;
	private int mArrowSize;
	/**
	 * Base spacing unit: 3 sp converted to pixels, so 9 px when scaledDensity is 3. Every margin
	 * and padding in the layout is a multiple or fraction of it.
	 */
	private int mSpace;
	private AppCCloud mAppCCloud;

	/**
	 * Both arguments are ignored; all state is built in createLayout.
	 */
	public CutinViewManga(Context context, AppCCloud.OnStartedListener onStartedListener) {

	}

	@Override
	public void cancelButtonClick(View v) {
	}

	@Override
	public void installButtonClick(View v) {
		// Gives the pressed button a brief highlight through its background; there is no other
		// action here.
		addClickColor(v);

	}

	@Override
	public void otherButtonClick(View v) {

		addClickColor(v);

	}

	@Override
	public void exitButtonClick(View v) {
		addClickColor(v);
	}


	@SuppressWarnings("deprecation")
	@Override
	public FrameLayout createLayout(final Activity activity, String cutInType, ImageButton cancelButton, ImageButton otherButton, ImageButton exitButton){

		boolean landFlag = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		// Any cut-in type other than "finish" leaves out the exit button and shrinks the button
		// area.
		boolean finishFlag = "finish".equals(cutInType);

		// 端末の画面サイズを取得
		Display display = ((WindowManager)activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int mangaAreaWidth = 0, mangaAreaHeight =0;
		int topAreaHeight = 0;
		int btnAreaHeight = 0, btnAgreeHeight = 0, btnFinishHeight = 0;
		int btnAgreeWidth = 0;
		int contentHeight = 0;
		int mangaImageWidth = 0;
	    DisplayMetrics metrics = new DisplayMetrics();

	    // 画面のサイズを取得
	    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

	    // SPをPXに変換
	    mSpace = (int) ( 3 * metrics.scaledDensity );
	    

		// Landscape sizes from the display height at full size; portrait uses 85% of the width.
		// Example, portrait, 1080 px wide, mSpace 9: area 918, image 900, cancel (int)110.16=110,
		// agree 66, arrow 180, button area without finish 66+36=102, content 900+36+102=1038.
		if (landFlag) {
			mangaAreaWidth =(int)(display.getHeight() * 1.0f);
			mangaImageWidth = mangaAreaWidth - (mSpace* 2);
			mCancelBtnSize = (int)(mangaAreaWidth * 0.1f);
			// In landscape the exit button is 0.8 of the cancel size when shown. Example: cancel
			// 108 gives finish 86, agree 64, button area 86+64+36=186.
			btnFinishHeight = (int)(finishFlag ? mCancelBtnSize * 0.8f : mCancelBtnSize * 1.0f);
			btnAgreeHeight = (int)(mCancelBtnSize * 0.6f);
			mArrowSize =  mangaImageWidth / 6;
			btnAreaHeight = finishFlag ?  btnFinishHeight + btnAgreeHeight + (mSpace * 4) : btnAgreeHeight + (mSpace * 4);
			// Landscape gives the manga area 70% of the image width in height. With width 1062 and
			// the 186 button area: (int)(743.4+36+186)=965.
			contentHeight = (int)(( mangaImageWidth * 0.7) + (mSpace * 2 * 2) + btnAreaHeight);


		} else {
			mangaAreaWidth =(int)(display.getWidth() * 0.85f);
			mangaImageWidth = mangaAreaWidth - (mSpace * 2);
			mCancelBtnSize = (int)(mangaAreaWidth * 0.12f);
			btnFinishHeight = mCancelBtnSize;
			btnAgreeHeight = (int)(mCancelBtnSize * 0.6f);
			mArrowSize =  mangaImageWidth / 5;
			btnAreaHeight = finishFlag ?  btnFinishHeight + btnAgreeHeight + (mSpace * 4) : btnAgreeHeight + (mSpace * 4);
			contentHeight = (mangaImageWidth) + (mSpace * 2 * 2) + btnAreaHeight;

		}
		 // Used only to size the logo bitmap in the top bar; for a 110 px cancel size and mSpace 9
		 // it is 128.
		 topAreaHeight = mCancelBtnSize + (mSpace * 2);
		 mangaAreaHeight = contentHeight;
		 btnAgreeWidth = mangaAreaWidth / 3;

		FrameLayout mainFLayout = new FrameLayout(activity);

		//全画面		
		Button bg = new Button(activity);
		// Half-transparent black button spread over the whole frame acts as the dimmed backdrop
		// behind the ad area.
		bg.setBackgroundColor(Color.argb(128, 0, 0, 0));
		mainFLayout.addView(bg, new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));

		//マンガ表示エリア
		LinearLayout adLayout = new LinearLayout(activity);
		adLayout.setOrientation(LinearLayout.VERTICAL);
		//背景画像
		Bitmap bmp = ComImages.getBitmap(20, false, activity);
		// The background bitmap is scaled to exactly the computed area, so it stretches to match
		// the FrameLayout params below.
		adLayout.setBackgroundDrawable(new BitmapDrawable(ComImages.resizeBitmapToSpecifiedSize(bmp, mangaAreaWidth, mangaAreaHeight)));
				
   		FrameLayout.LayoutParams params  = new FrameLayout.LayoutParams(mangaAreaWidth, mangaAreaHeight);
   		params.gravity = Gravity.CENTER;
		mainFLayout.addView(adLayout, params);

		//*********** 広告表示範囲 *****
		
		//広告上段
   		LinearLayout topLayout = new LinearLayout(activity);
   		topLayout.setOrientation(LinearLayout.HORIZONTAL);
   		LinearLayout.LayoutParams topP  = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
   		topP.gravity = Gravity.CENTER;
		adLayout.addView(topLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		{
				
				
			//マンガタイトル部分
			ImageView logoImageView = new ImageView(activity);
			Bitmap logoBmp = ComImages.getBitmap(22, false, activity);
			logoImageView.setScaleType(ScaleType.FIT_XY);
			// The logo fills the space left of the close button: weight 1 with wide right margin,
			// while the cancel button wraps its content.
			logoImageView.setImageBitmap(ComImages.resizeBitmapToSpecifiedSize(logoBmp, mangaAreaWidth, topAreaHeight));
			
			LinearLayout.LayoutParams logoParams  = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			logoParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			int logoLeftMargin = mSpace * 6;
			int logoRightMargin = mSpace * 12;
			int logoTopMargin = mSpace * 3;
			int logoBottomMargin = mSpace * 2;
			logoParams.setMargins(logoLeftMargin, logoTopMargin, logoRightMargin, logoBottomMargin);
			logoParams.weight = 1.0f;
			topLayout.addView(logoImageView, logoParams);
			
			//広告閉じるボタン
			cancelButton.setScaleType(ScaleType.FIT_XY);
			Bitmap cancelBmp = ComImages.getBitmap(4, false, activity);
			// The cancel button passed in by the caller is restyled and reparented here, so it
			// must not already have a parent.
			cancelButton.setImageBitmap(ComImages.resizeBitmapToSpecifiedSize(cancelBmp, mCancelBtnSize , mCancelBtnSize));
				

			cancelButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
			int cancelPad = mSpace / 2;
			
			
			LinearLayout.LayoutParams cancelParams  = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			cancelButton.setPadding(cancelPad, cancelPad, mSpace, cancelPad);
			cancelParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			topLayout.addView(cancelButton, cancelParams);
		}
		
		//マンガ部分
		ScrollView scrollView = new ScrollView(activity);
		scrollView.setVerticalScrollBarEnabled(false);
		LinearLayout.LayoutParams svP  = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		svP.weight = 1.0f;
		int mangaImageWSpace = mSpace * 4;
		
		// The scroll view takes weight 1, so it gets whatever height adLayout has left after the
		// top bar and the fixed-height button area.
		svP.setMargins(mangaImageWSpace, 0, mangaImageWSpace, 0);
		adLayout.addView(scrollView, svP);
		final LinearLayout mangaAreaLayout = new LinearLayout(activity);
		mangaAreaLayout.setOrientation(LinearLayout.VERTICAL);
		mangaAreaLayout.setBackgroundColor(Color.WHITE);
		LinearLayout.LayoutParams manP  = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		manP.gravity = Gravity.CENTER;
		
		int mangaSpace = mSpace * 4;
		
		manP.setMargins(mangaSpace, mangaSpace, mangaSpace, mangaSpace);
		// mangaAreaLayout is the white column that the task later appends page images to, in the
		// order they are added.
		scrollView.addView(mangaAreaLayout, manP);
			//ロゴ＋アプリアイコン＋タイトル表示部分部分
			LinearLayout headLayout = new LinearLayout(activity);
			headLayout.setOrientation(LinearLayout.HORIZONTAL);
			headLayout.setBackgroundColor(Color.BLACK);
			LinearLayout.LayoutParams manHeadP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			manHeadP.setMargins(mSpace, 0, mSpace, 0);
			mangaAreaLayout.addView(headLayout, manHeadP);

			//アプリアイコン表示部分
			FrameLayout iconLayout = new FrameLayout(activity);

			iconLayout.setBackgroundColor(Color.WHITE);
    		mIconView = new ImageView(activity);
    		mIconView.setScaleType(ScaleType.FIT_XY);
    		Bitmap iconBG = ComImages.getBitmap(17, true, activity);
    		//広告アイコン
    		mIconView.setBackgroundDrawable(new BitmapDrawable(ComImages.resizeBitmapToSpecifiedSizeDrawable(iconBG, mCancelBtnSize,  mCancelBtnSize, 0)));//背景画像設定

    		int iconSpace= mSpace / 2;
    		mIconView.setPadding(iconSpace, iconSpace, iconSpace, iconSpace);
    		LinearLayout.LayoutParams iconParam = new LinearLayout.LayoutParams(mCancelBtnSize, mCancelBtnSize);
    		int marginSpaceLeft  = mSpace;
    		int marginSpaceRight = 0;
    		int marginSpaceTop =mSpace;
    		int marginSpaceBottom =mSpace;
    		iconParam.setMargins(marginSpaceLeft, marginSpaceTop, marginSpaceRight, marginSpaceBottom);
    		iconLayout.addView(mIconView);

    		headLayout.addView(iconLayout, iconParam);

			//マンガタイトル表示部分
			mTitleImage = new ImageView(activity);
			mTitleImage.setScaleType(ScaleType.FIT_XY);
			LinearLayout.LayoutParams titleP = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			titleP.setMargins(0, mSpace, mSpace, mSpace);
			titleP.gravity = Gravity.CENTER;
			// The title takes all the header width the icon does not use. Its bitmap is filled in
			// later by the task.
			titleP.weight = 1.0f; 
			
			headLayout.addView(mTitleImage, titleP);

		//スクロールを促す矢印
		LinearLayout arrowLayout = new LinearLayout(activity);
		mArrowImage = new ImageView(activity);
		LinearLayout.LayoutParams arrowP = new LinearLayout.LayoutParams(mArrowSize, mArrowSize);
		// The arrow layout spans the whole frame and centres its child, so this top padding pushes
		// the arrow down: one arrow size with the finish button, two without.
		arrowLayout.setPadding(0, finishFlag ? mArrowSize : mArrowSize * 2, 0, 0);
		arrowLayout.setGravity(Gravity.CENTER);
		arrowLayout.addView(mArrowImage, arrowP);
		mainFLayout.addView(arrowLayout, new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
		
		//ボタン表示部分
				//*********** ボタン表示範囲 *****
		LinearLayout bottomAreaLLayout = new LinearLayout(activity);
		bottomAreaLLayout.setOrientation(LinearLayout.VERTICAL);
		bottomAreaLLayout.setPadding(mSpace, mSpace, mSpace, mSpace + mSpace);
		// Fixed to btnAreaHeight with weight 0, which is the same value the content height was
		// computed from, so the buttons never scroll.
		LinearLayout.LayoutParams botP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT  , btnAreaHeight);
		botP.weight = 0.0f;
		adLayout.addView(bottomAreaLLayout,botP);
		{ 
			// The exit button is only added for the "finish" type; otherwise it stays out of the
			// hierarchy.
			if (finishFlag){
				exitButton.setScaleType(ScaleType.FIT_XY);
				Bitmap finishBmp = ComImages.getBitmap(14, false, activity);
				exitButton.setBackgroundDrawable(new BitmapDrawable(ComImages.resizeBitmapToSpecifiedSize(finishBmp, mangaAreaWidth, btnFinishHeight)));
   		   		LinearLayout.LayoutParams finishBtnParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				finishBtnParam.weight = 1.0f; 
				finishBtnParam.setMargins(mSpace * 2, mSpace, mSpace * 2, 0);
		   		bottomAreaLLayout.addView(exitButton,finishBtnParam);
			}
			
			//大丈夫です
			otherButton.setScaleType(ScaleType.FIT_XY);
			Bitmap agreeBmp = ComImages.getBitmap(21, false, activity);
			// The other button is a third of the area width. Example: 918/3 = 306 wide, 66 tall,
			// right-aligned.
			otherButton.setBackgroundDrawable(new BitmapDrawable(ComImages.resizeBitmapToSpecifiedSize(agreeBmp, btnAgreeWidth ,btnAgreeHeight)));//背景画像設定
   		   	LinearLayout.LayoutParams agreeBtnParam = new LinearLayout.LayoutParams(btnAgreeWidth, btnAgreeHeight);
   		   	int marginAgreeRight = mSpace * 3;
   		   	int marginAgreeSpace = mSpace / 2;
   		   	agreeBtnParam.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			agreeBtnParam.setMargins(0, marginAgreeSpace, marginAgreeRight, marginAgreeSpace);
			bottomAreaLLayout.addView(otherButton,agreeBtnParam);

		}

 		//スクロール開始で矢印を消す
		scrollView.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// The first touch cancels the arrow animation, drops its bitmap and hides it;
				// later touches skip the block because the arrow is GONE. Any exception, such as
				// no animation having started yet, is swallowed.
				if ((mArrowImage != null) & (mArrowImage.getVisibility() != View.GONE)) {
					try{
						mArrowImage.getAnimation().cancel();
					    mArrowImage.setImageBitmap(null);
					    mArrowImage.setVisibility(View.GONE);
					    
					}	catch(Exception e){
						
					}
				}
				// Returning false lets the ScrollView still handle the touch and scroll normally.
				return false;
			}
		});		
 		//***** アプリアイコン＋タイトル取得部分
		final int mangaWidth = mangaImageWidth;
		mAppCCloud = new AppCCloud(activity.getApplicationContext(),
			    new AppCCloud.OnAppCCloudStartedListener() {
			        @Override
			        public void onAppCCloudStarted(boolean success) {
			            // Only a successful start loads ad content; otherwise the manga area stays
			            // white with an empty header.
			            if (success) {
			                //SDK起動完了処理
			            	new EditIconInfoTask(activity, mangaAreaLayout, mangaWidth).execute();
			            }
			        }
			    });
		// The listener above must be in place before start, since loading is triggered only from
		// its callback.
		mAppCCloud.start();


		return mainFLayout;
	}

	/**
	 * Runs the CPI request and all bitmap downloads in doInBackground, keeps the bitmaps in its
	 * fields, and applies them to the views in onPostExecute.
	 */
	class EditIconInfoTask extends AsyncTask<Void, Void, IconInfo>{

		private Context context;
		private LinearLayout mangaLLayout;
		private int mangaWidth;
	    private Bitmap iconBmp;
	    private Bitmap titleBmp;
	    /**
	     * Campaign id and URL from the last shuffled app that carries a campaign id; null means no
	     * campaign is available.
	     */
	    private String campaignId;
	    private String campaignUrl;
	    private ArrayList<Bitmap> mangaBmps;

		public EditIconInfoTask(Context context,
				LinearLayout mangaAreaLayout, int mangaWidth) {

			this.context = context;
			this.mangaLLayout = mangaAreaLayout;
			this.mangaWidth = mangaWidth;
			campaignId = null;
			campaignUrl = null;
		}

	
		@Override
		protected IconInfo doInBackground(Void... params) {

			// Choice order: a store ad returns at once; else the first convertible app that is not
			// installed, else the first installed one. A campaign may then override it.
			ArrayList<HttpApp> httpApps = null;
			IconInfo	iconInfo = null;
			HashMap<String, String> cpiListParams;
			String itemId;
			ArrayList<HttpApp> notInsApps;
			ArrayList<HttpApp> insApps;
			{
			    // パラメータ設定
			    cpiListParams = new HashMap<String, String>();
				cpiListParams.put("m" , "bb");
				cpiListParams.put("linktag" , _PR_TYPE);
				
				// ＣＰＩ一覧のリクエストを投げる
				try {
					// Any failure of the request, or a null or empty list, makes the task return
					// null, which onPostExecute replaces with an empty IconInfo.
					httpApps = AppCCloud.CPI.getCPIList(context, cpiListParams).getApps();
				} catch (Exception e) {
					httpApps = null;
				}
				
				if(httpApps == null || httpApps.isEmpty()){

					return null;
				}

				//リストの並びをランダムにする
				Collections.shuffle(httpApps);
				HttpApp	httpApp;

				notInsApps = new ArrayList<HttpApp>();
				insApps = new ArrayList<HttpApp>();

				PackageManager pm = context.getPackageManager();
				String 					pkgName 		= null;
				//********* インストール済み／未インストールのアプリに振り分け *******//
				for(int i=0; i < httpApps.size(); i++)
				{
					httpApp = httpApps.get(i);
					
					//オリジナルストアの広告の場合
					if(httpApp.getValue("store_flag").equals("1")){
						iconInfo = cnvInfo(httpApp);
						if(iconInfo == null) continue;
						iconInfo.type = _ICON_INFO_TYPE_STORE;
						itemId = httpApp.getCnvValue("item_id");
						iconInfo.mangaImgUrl = "http://android.giveapp.jp/images/banner/appc/store/" + itemId;
						iconInfo.numberOfFrames = 0;
						return iconInfo;
					}
					// Later apps with a campaign id overwrite earlier ones, so only one campaign
					// pair survives the loop.
					if(!TextUtils.isEmpty(httpApp.getValue("campaign_id"))){
						//キャンペーン
						campaignId = httpApp.getValue("campaign_id");
						campaignUrl = httpApp.getValue("campaign_url");
						
					}
					
					pkgName = httpApp.getValue("package");
					// Apps are split by whether PackageManager knows the package. Apps with an
					// empty package go into neither list and can never be chosen.
					if(!TextUtils.isEmpty(pkgName))
					{
						try{
							pm.getApplicationInfo(pkgName, 0);
							insApps.add(httpApp);
						}catch (PackageManager.NameNotFoundException e)
						{
							notInsApps.add(httpApp);
						}
					}
				}

				// Prefers an app that is not yet installed; cnvInfo skips entries without a cid
				// until one converts.
				int notInstallCount = notInsApps.size();
				if (notInstallCount > 0){
					for(int i=0; i < notInstallCount; i++)
					{
						iconInfo = cnvInfo(notInsApps.get(i));
						if(iconInfo != null) break;
					}
				}

				if (iconInfo == null){
					int installCount = insApps.size();
					for(int i=0; i < installCount; i++)
					{
						iconInfo = cnvInfo(insApps.get(i));
						if(iconInfo != null) break;
					}
				}
				//キャンペーンを表示するか
				if (notInstallCount > 0){
					Random rand = new Random(System.currentTimeMillis());
					//ランダム値の取得
					int campaignNum = rand.nextInt(notInstallCount);
					// nextInt(notInstallCount) is 0 with chance 1 in notInstallCount, so with 4
					// uninstalled apps the campaign replaces the chosen ad a quarter of the time.
					// It also needs a chosen ad and both campaign values.
					if (campaignNum == 0
							& (iconInfo != null)
							& (!TextUtils.isEmpty(campaignId))
							& (!TextUtils.isEmpty(campaignUrl))){
									
						// The campaign link carries the device id from ComPreference and the
						// campaign id as query parameters.
						campaignUrl = campaignUrl + "?uid="+ ComPreference.getGid(context) + "&cid=" + campaignId;
						iconInfo.type = _ICON_INFO_TYPE_CAMPAIGN;
						iconInfo.imageUrl = "http://android.giveapp.jp/images/banner/appc/campaign/" + campaignId;
						iconInfo.redirectUrl = campaignUrl;
						// Zero frames means a campaign shows no manga pages, only the final
						// clickable image.
						iconInfo.numberOfFrames = 0;
					}
				}
				if (iconInfo == null){
					return null;
				}

				// Each ad type draws its icon and title from a different source. A campaign uses a
				// bundled icon and a title under its image URL; other types use the downloaded
				// icon, and CPI titles also include the cid.
				if (iconInfo.type.equals(_ICON_INFO_TYPE_CAMPAIGN))
				{
					iconBmp = ComImages.resizeBitmapToSpecifiedSizeDrawable(ComImages.getBitmap(16, false, context),
							mCancelBtnSize, mCancelBtnSize, 15);
					titleBmp = ComImages.resizeBitmapToSpecifiedSize(ComImages.getBitmapIcon(iconInfo.imageUrl + "_t.jpg", context), mangaWidth,  mCancelBtnSize);
				}else if (iconInfo.type.equals(_ICON_INFO_TYPE_STORE))
				{
					iconBmp = ComImages.resizeBitmapToSpecifiedSizeDrawable(ComImages.getBitmap(iconInfo.imageUrl, context), 
							mCancelBtnSize, mCancelBtnSize, 15);
					titleBmp = ComImages.resizeBitmapToSpecifiedSize(ComImages.getBitmapIcon(iconInfo.mangaImgUrl + "_t.jpg", context), mangaWidth, mCancelBtnSize);
				}else {
					// Bitmap のデコード
					iconBmp = ComImages.resizeBitmapToSpecifiedSizeDrawable(ComImages.getBitmapIcon(iconInfo.imageUrl, context), mCancelBtnSize, mCancelBtnSize, 15);
					titleBmp = ComImages.resizeBitmapToSpecifiedSize(ComImages.getBitmapIcon(iconInfo.mangaImgUrl + iconInfo.cid + "_t.jpg", context), mangaWidth, mCancelBtnSize);
				}
				// Loads numberOfFrames page bitmaps plus one final image, so the list always has
				// numberOfFrames + 1 entries.
				mangaBmps = getImage(context, iconInfo);
			}			
			return iconInfo;
		}

		@Override
		protected void onPostExecute(IconInfo result) {
			if (result == null) {
				// A null result becomes an empty IconInfo so that the icon, title and arrow code
				// still runs.
				result = new IconInfo();
			}
			final IconInfo iconInfo = result;
			try{
				ComUtils.uiThread(new Runnable() {
					@Override
					public void run() {
						mIconView.setImageBitmap(iconBmp);
						mTitleImage.setImageBitmap(titleBmp);
						// setImage appends the pages and the clickable final image; any failure in
						// it is swallowed by its own catch.
						setImage(context, iconInfo, mangaBmps, mangaWidth);

						//矢印の表示とアニメーション
						Bitmap bmp = ComImages.getBitmap(19, false, context);
						mArrowImage.setImageBitmap(ComImages.resizeBitmapToSpecifiedSize(bmp, mArrowSize, mArrowSize));
						AnimationSet animSet = new AnimationSet(true);
						// The arrow bobs down by mArrowSize/2.5 px while fading between 0.3 and
						// 1.0, with each cycle lasting one second and repeating forever. Example:
						// a 180 px arrow moves 72 px.
						TranslateAnimation translate = new TranslateAnimation(0.0f, 0.0f, 0.0f, mArrowSize / 2.5f);
						translate.setDuration(1000);
						translate.setRepeatCount(-1);
						animSet.addAnimation(translate);
						AlphaAnimation anim = ComImages.getAnimation(0.3f, 1.0f, 1000);
						anim.setRepeatCount(-1);
						animSet.addAnimation(anim);
						mArrowImage.startAnimation(animSet);
					}
				});
			}catch(Exception e){

			}
		}

		/**
		 * httpApp(raw)をIconInfo(cooked)へ変換
		 * @param httpApp httpApp
		 * @return 加工済IconInfo
		 */
		private	IconInfo cnvInfo(HttpApp httpApp)
		{
			{
				String 					cid 	= null;
				IconInfo	iconInfo = null;
				String num;
				{
					// An app without a cid is rejected, which is how the selection loops skip
					// unusable entries.
					cid = httpApp.getValue("cid");
					if(TextUtils.isEmpty(cid)){
						return null;
					}
					
					iconInfo = new IconInfo();
					
					
					// IconInfoに設定
					iconInfo.type = _ICON_INFO_TYPE_CPI;
					iconInfo.pkg = httpApp.getCnvValue("package");				
					iconInfo.adAppsId = httpApp.getValue("ad_apps_id");
					iconInfo.redirectUrl = httpApp.getCnvValue("redirect_url");
					iconInfo.cid = httpApp.getValue("cid");
					iconInfo.imageUrl = httpApp.getValue("icon_url");
					num = httpApp.getValue("number_of_frames");
					try{
						// A missing or non-numeric frame count becomes 0, so only the final image
						// is shown.
						iconInfo.numberOfFrames = Integer.parseInt(num);
					}catch(Exception e){
						iconInfo.numberOfFrames = 0;
					}
					iconInfo.mangaImgUrl = httpApp.getValue("manga_img_url");
				}
				return iconInfo;
			}
		}	
	
		/**
		 * Returns the view with the display height in its tag, scaled to mangaWidth while keeping
		 * the aspect ratio. Example: width 900 and a 600x1200 bitmap give ratio 1.5 and tag 1800.
		 * Any failure, such as a null bitmap, gives tag 0.
		 */
		private ImageView createImageView( Bitmap bmp ) {
             
            ImageView imageView = new ImageView(context);
             
            try{
            
	            // 表示するImageViewのscaleTypeをFIT_XYに設定すれば、引き伸ばされる
	            imageView.setScaleType( ScaleType.FIT_XY );
	            // 読み込んだ画像をImageViewに設定
	            imageView.setImageBitmap( bmp );
	            
	            // 表示幅に合わせた高さをタグに保持
	            float ratio = mangaWidth / (float) bmp.getWidth();
	            int height = (int) (bmp.getHeight() * ratio);
	            imageView.setTag(height);
    		}catch(Exception e){
    			imageView.setTag(0);
    		}

			return imageView;
    	}
	
    	/**
    	 * 画像にクリックリスナーを追加する
    	 */
		 private void addClick(final ImageView insImageView , final IconInfo iconInfo){

			 // Each tap highlights the image for one second and then opens the target chosen by
			 // the ad type. A type that matches none of the three does nothing.
			 insImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reapplies a LIGHTEN filter every 200 ms and clears it after 1000 ms, giving
					// a one-second press highlight.
					new CountDownTimer(1000, 200 ) {
						@Override
						public void onFinish() {
							try{
						        insImageView.getDrawable().setColorFilter(null);
						        // 再描画
						        insImageView.invalidate();
							}catch (Exception e){
								
							}
						}                                                           
				                                                                    
						@Override
						public void onTick(long millisUntilFinished) {
							try{
						        insImageView.getDrawable().setColorFilter( 0xcc999999, PorterDuff.Mode.LIGHTEN );
						        // 再描画
						        insImageView.invalidate();
							}catch (Exception e){
								
							}
						}
					}.start();

					if(iconInfo.type.equals(_ICON_INFO_TYPE_CAMPAIGN))
					{//キャンペーンの場合
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(iconInfo.redirectUrl));
						// The context here is the Activity passed to createLayout, so it can start
						// the browser activity directly.
						context.startActivity(intent);
					}
					else if (iconInfo.type.equals(_ICON_INFO_TYPE_CPI)){
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("target_package" , iconInfo.pkg);
						params.put("ad_apps_id" , iconInfo.adAppsId);
						params.put("redirect_url" , iconInfo.redirectUrl);
						params.put("cid" , iconInfo.cid);
						 // A CPI click hands package, ad id, redirect URL and cid to AppCCloud.CPI
						 // under the "manga" link tag.
						 AppCCloud.CPI.registCPIMoveGooglePlay(context, params, _PR_TYPE);
					}
					else if (iconInfo.type.equals(_ICON_INFO_TYPE_STORE))
					{
						// A store ad opens AppCAdActivity with the redirect URL as its first page.
						Intent intentAd = new Intent(context, AppCAdActivity.class);
						intentAd.putExtra("first_url", iconInfo.redirectUrl);
						intentAd.putExtra("pr_type", _PR_TYPE);
						context.startActivity(intentAd);
						
					}
				}
		 	});
		 }
    	
		private void setImage(final Context context , final IconInfo iconInfo ,
				final ArrayList<Bitmap> bmps, final int width) {
			

            try{
				ComUtils.uiThread(new Runnable() {
					@Override
				    public void run() {
				        try{
							ImageView insImageView;
				            ImageView imageView;
				            Bitmap lastBmp;
				            LinearLayout.LayoutParams params;
							int height,marginBottom;		
				    		//画像の表示を行う
							int pageCount = iconInfo.numberOfFrames;	
				            // Pages use indexes 0 to numberOfFrames-1; the extra last bitmap from
				            // getImage is handled separately below.
				            for ( int i = 1; i <= pageCount; i++ ) { 
				            	imageView = createImageView(bmps.get(i-1));
				            	// The height stored by createImageView fixes each row, so wide
				            	// pages keep their aspect ratio inside the scroll view.
				            	height = Integer.parseInt(imageView.getTag().toString());
				                
				        		params  = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT ,height);
				    			marginBottom = mSpace / 2;
				    			params.setMargins(mSpace, marginBottom, mSpace, 0);
				                
				                // 作成したImageViewをLayoutに追加する
				                mangaLLayout.addView( imageView , params);
				            }
				            	// The last bitmap is the install image, always added at the end
				            	// with a bottom margin. It is the only view with a click listener.
				            	lastBmp = bmps.get(bmps.size() - 1);
				            	insImageView = createImageView(lastBmp);
				                height = Integer.parseInt(insImageView.getTag().toString());
				        		params  = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT ,height);
				        		params.setMargins(mSpace, 0, mSpace, mSpace);
				        		mangaLLayout.addView(insImageView , params);	
				        		addClick(insImageView, iconInfo);
				        	
						}	catch(Exception e){
									
						}	
					}
				});
            }catch(Exception e){
            	
            }
			
		}

	}
	
	
	/**
	 * Shared by the button callbacks. It tints the background instead of the image, and any
	 * exception, such as a missing background, is ignored.
	 */
	private void addClickColor(final View view){
		new CountDownTimer(1000, 200 ) {
			@Override
			public void onFinish() {
				try{

					view.getBackground().setColorFilter(null);
					// 再描画
					view.invalidate();
				}catch (Exception e){
					
				}
			}                                                           
			                                                                    
			@Override
			public void onTick(long millisUntilFinished) {
				try{
					view.getBackground().setColorFilter(0xcc999999, PorterDuff.Mode.LIGHTEN );
					// 再描画
					view.invalidate();
				}catch (Exception e){
					
				}
			}
		}.start();
	}


	/**
	 * Page URLs are mangaImgUrl + cid + "_" + page + ".jpg", numbered from 1. Example: with 3
	 * frames it fetches _1, _2 and _3, then the final image.
	 */
	private ArrayList<Bitmap> getImage(Context context , IconInfo iconInfo) {
		String mangaImgUrl = iconInfo.mangaImgUrl;
		String imageUrl = iconInfo.imageUrl;
		String cid = iconInfo.cid;
		int pageCount = iconInfo.numberOfFrames;
		ArrayList<Bitmap> bmps = new ArrayList<Bitmap>();
		
		int i;
		
		//画像の取得を行う
        for ( i = 1; i <= pageCount; i++ ) { 
            bmps.add(ComImages.getBitmap(mangaImgUrl + cid + "_" + i + ".jpg", false, context));
        }
        
        
        // A campaign's final image comes from its image URL with "_i.jpg"; other types use
        // mangaImgUrl + "i.jpg", without the cid.
        if (iconInfo.type.equals(_ICON_INFO_TYPE_CAMPAIGN)){
	        bmps.add(ComImages.getBitmap(imageUrl+"_i.jpg", false, context));
        }else{
	        bmps.add(ComImages.getBitmap(mangaImgUrl + "i.jpg", false, context));
        }
        
        
		return bmps;
		
	}
	

	
	
	/**
	 * Holds the chosen ad. The type is one of the three type constants and decides which URLs are
	 * built and what a click on the final image does.
	 */
	private class IconInfo {
		public String type;
		public String pkg; 
		public String adAppsId;
		public String redirectUrl;
		public String imageUrl;
		public String cid;
		public int numberOfFrames;
		public String mangaImgUrl;
	}
	 

}
