/*
 * Runs a five-page swipeable mini tour. A ViewPager uses an adapter that caches one
 * MiniTourPageFragment per page. Each page fragment draws a row of page dots and hosts a child
 * FrameAnimationFragment that inflates that page's own layout. When a page is selected or the
 * scroller comes to rest, the activity asks the current page fragment to animate its content,
 * passing true only for position 1 and false for any other page. Page fragments get a 1-based page
 * index and the page count through their arguments. The discard button ends the activity with
 * RESULT_OK.
 */
package com.welvavex.agmantra;

import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.Shape;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvavex.agmantra.MiniTourActivity.MiniTourPagerAdapter.MiniTourPageFragment;
import com.welvavex.mobile.android.WelvavexBaseActivity;

public class MiniTourActivity extends ScoutBaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

	/**
	 * Sets the adapter's cache size and the number of dots, and is compared against the 1-based
	 * page index to detect the last page.
	 */
	private static final int PAGE_COUNT = 5;
	MiniTourPagerAdapter pagerAdapter;
	ViewPager viewPager;
	/**
	 * Holds the last position reported by onPageScrolled, so the animation state is applied again
	 * when scrolling settles even if onPageSelected was not called, for example when a drag snaps
	 * back to the same page.
	 */
	private int scrollPosition=0;
	/**
	 * Stays -1 until the first selection and is only written here.
	 */
	private int selectedPage = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mini_tour_demo);
		// Pushes the title bar content down by the app bar top padding dimension, leaving the top
		// edge uncovered.
		findViewById(R.id.title_bar).setPadding(0, getResources().getDimensionPixelSize(R.dimen.app_bar_top_padding), 0, 0);
		pagerAdapter = new MiniTourPagerAdapter(getSupportFragmentManager());
		LinearLayout miniTour = (LinearLayout) findViewById(R.id.mini_tour_bg);
		TextView btn_discard = (TextView) findViewById(R.id.discard_btn);
		btn_discard.setOnClickListener(this);
		btn_discard.setTypeface(getAppTypeface());
		Drawable drawable = getResources().getDrawable(R.drawable.app_bg_screen);
		// Alpha runs from 0 to 255, so 70 draws the background at roughly 27% opacity.
		drawable.setAlpha(70);
		miniTour.setBackgroundDrawable(drawable);
		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);
		
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.discard_btn:
			// Reports a normal result to the caller before closing the tour.
			setResult(RESULT_OK);
			finish();
			break;
		}
	}
	
	// Page scroll state changed
	@Override
	public void onPageScrollStateChanged(int state) {
		Log.i("test1", "onPageScrollStateChanged:"+state);
		// 0: idle
		if(state==0){
			
			// State 0 is ViewPager's idle state, reached after each drag or fling has settled.
			showPageAnimation(scrollPosition);
		}

	}

	// Page scrolled
	@Override
	public void onPageScrolled(int position, float positionOffset, int arg2) {
		Log.i("test1", "onPageScrolled:"+position);
		scrollPosition = position;

	}

	// Page selected
	@Override
	public void onPageSelected(int page) {
		selectedPage = page;
		Log.i("test1", "onPageSelected:"+page);
		showPageAnimation(page);
	
		
	}
	
	
	private void showPageAnimation(int page){
		// Goes through the adapter's cache, so this reaches the instance the pager shows once
		// instantiateItem has stored it; otherwise it gets a new fragment that has no view yet.
		Fragment currFentment = pagerAdapter.getItem(page);
		Log.i("test1", "showAnimation:"+currFentment);
		if(currFentment instanceof MiniTourPageFragment){
			MiniTourPageFragment pagercur = ((MiniTourPageFragment)currFentment);
			// Only the second page, at position 1, has its frame animation started; every other
			// page is told to stop.
			pagercur.setContentAnimating(page==1);
		}
	}
	
	private void hidePageAnimation(int page){
		Fragment currFentment = pagerAdapter.getItem(page);
		Log.i("test1", "showAnimation:"+currFentment);
		if(currFentment instanceof MiniTourPageFragment){
			MiniTourPageFragment pagercur = ((MiniTourPageFragment)currFentment);
			pagercur.setContentAnimating(false);
		}
	}

	public static class MiniTourPagerAdapter extends FragmentPagerAdapter {
		Fragment []fragments = null;
		public MiniTourPagerAdapter(FragmentManager fm) {
			super(fm);
			// One slot per page, filled lazily by getItem or by instantiateItem.
			fragments = new Fragment[PAGE_COUNT];
		}

		// Keeps the fragment the pager actually uses, including one restored after recreation
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			// Overwrites the slot with the instance the FragmentManager really attached, which
			// after recreation may be a restored fragment rather than the one getItem created, so
			// later getItem calls reach the visible page.
			fragments[position] = fragment;
			return fragment;
		}

		// Returns the cached page fragment, creating it on first use
		@Override
		public Fragment getItem(int position) {
			
			Fragment fragment=null;
			// Positions at or past the page count yield null; a negative position would fail on
			// the array access.
			if(position>=PAGE_COUNT)
				fragment=null;
			else {
				if(fragments[position]!=null)
				 fragment = fragments[position];
				else {
					 fragment = new MiniTourPageFragment();

					 Bundle b = new Bundle();
					 // Stores a 1-based index, so position 0 becomes page 1; the dot and layout
					 // code subtract 1 again.
					 b.putInt(MiniTourPageFragment.ARG_PAGE_INDEX, position+1);
					 b.putInt(MiniTourPageFragment.ARG_PAGE_COUNT, getCount());
					 fragment.setArguments(b);

					 fragments[position] = fragment;
				}
			}
			
			return fragment;
		}

		// Page count
		@Override
		public int getCount() {
			return PAGE_COUNT;
		}

		// Page title
		@Override 
		public CharSequence getPageTitle(int position) {
			
			// Position 0 yields "OBJECT 1".
			return "OBJECT "+(position + 1);
		}

		public static class FrameAnimationFragment extends Fragment{
			/**
			 * Indexed by pageIndex - 1, so the page index must be between 1 and 5.
			 */
			private static final int [] LAYOUTS = {R.layout.mini_tour_one,R.layout.mini_tour_second,R.layout.mini_tour_third,
					R.layout.mini_tour_fourth,R.layout.mini_tour_fifth};
			private int pageIndex = 0;
			private AnimationDrawable frameAnimation = null;
			private boolean animating = false;
			public FrameAnimationFragment(){
				
			}
			/**
			 * Keeps the page in the arguments bundle, because a fragment restored by the system is
			 * rebuilt with the no-argument constructor and only gets its arguments back.
			 */
			public FrameAnimationFragment(int page) {

				Bundle b = new Bundle();
				b.putInt(MiniTourPageFragment.ARG_PAGE_INDEX, page);
				setArguments(b);
			
			}
			/**
			 * The flag is kept even when there is no view yet, so onActivityCreated can apply it once the view
			 * exists.
			 */
			public void setAnimating(boolean count){
				this.animating = count;
				if(getView()!=null){
					updateAnimation(count);
				}
			}

			/**
			 * Both start branches call startFrameAnimation again, which resets the background and
			 * fetches a fresh AnimationDrawable. Stopping is skipped while no animation has been
			 * fetched yet.
			 */
			private void updateAnimation(boolean animate){
				Log.i("test1", "frameAnimation :"+frameAnimation);
				if(animate){
					if(frameAnimation==null){
						startFrameAnimation();
						Log.i("test1", "frameAnimation startAnimation:");
						
					}else{
						Log.i("test1", "frameAnimation start:");
						 startFrameAnimation();
					}
					
				}else{
					if(frameAnimation!=null){
						frameAnimation.stop();
					}
				}
			}
			 
			@Override
			public void onDestroyView() {
				
				Log.i("test1", "onDestroyView");
			
				super.onDestroyView();
			}
			
			@Override
			public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
				Log.i("test1", "onCreateView");
				pageIndex = getArguments().getInt(MiniTourPageFragment.ARG_PAGE_INDEX);
				// For example, page index 3 inflates LAYOUTS[2], the third tour layout.
				View rootView = inflater.inflate(LAYOUTS[pageIndex-1], container, false);
				
				return rootView;
			}
			
			@Override
			public void onActivityCreated(Bundle savedInstanceState) {
				Log.i("test1", "onActivityCreated");
				super.onActivityCreated(savedInstanceState);
				// Applies any flag set by setAnimating before the view existed.
				updateAnimation(this.animating);
			}
			
			private void startFrameAnimation(){
				final ImageView scoutAnimation = (ImageView) getView()
						.findViewById(R.id.txt_mini_img);
				scoutAnimation
						.setBackgroundResource(R.drawable.task_start_animation);
				
				// The drawable is fetched and started from the view's message queue, so start runs
				// after the current lifecycle callback has returned rather than inside it.
				scoutAnimation.post(new Runnable() {
					public void run() {
						frameAnimation = (AnimationDrawable) scoutAnimation
								.getBackground();
						frameAnimation.start();
					}
				});
				
				
			}
		}
	
		public static class MiniTourPageFragment extends Fragment implements View.OnClickListener {
			public static final String ARG_PAGE_INDEX= "page_index";
			public static final String ARG_PAGE_COUNT= "page_count";
			private static final String TAG_INFO = "mini_tour_info";
			/**
			 * Static, so it is shared by every page fragment and refreshed by whichever one
			 * creates its view last.
			 */
			private static float displayDensity;
			private Drawable selectedDot,unselectedDot;
			private float dotSize;
			private int pageCount=0;
			private int pageIndex=0; 
			private LinearLayout dotsLayout = null;

			private FrameAnimationFragment pageContent = null;

			private void initDrawables() {
				selectedDot = new ShapeDrawable();
				unselectedDot = new ShapeDrawable();
				// Both dots are square, one dotSize across.
				selectedDot.setBounds(0, 0, (int) dotSize, (int) dotSize);
				unselectedDot.setBounds(0, 0, (int) dotSize, (int) dotSize);
				int[] attributeList = new int[] {
						android.R.attr.textColorSecondary,
						android.R.attr.textColorSecondaryInverse };

				getActivity().getTheme().obtainStyledAttributes(attributeList).recycle();
				Shape drawShape = new OvalShape();
				drawShape.resize(dotSize, dotSize);
				Shape drawShapeForNaturalColor = new OvalShape();
				drawShapeForNaturalColor.resize(dotSize, dotSize);
				((ShapeDrawable) selectedDot).getPaint().setColor(
						Color.WHITE); 
				((ShapeDrawable) unselectedDot).getPaint().setColor(
						Color.DKGRAY);
				((ShapeDrawable) selectedDot).setShape(drawShape);
				((ShapeDrawable) unselectedDot).setShape(drawShapeForNaturalColor);
			}
			
			/**
			 * Does nothing until onCreateView has assigned pageContent, and the flag is not
			 * remembered here for a later call.
			 */
			public void setContentAnimating(boolean animating){
				if(pageContent!=null){
					pageContent.setAnimating(animating);
				}
			}
			
			@Override
			public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
				displayDensity = getResources().getDisplayMetrics().density;
				// The dot is 7 dp; at density 2.0 that is 14 pixels.
				dotSize = 7f * displayDensity;
				initDrawables();
				
				Bundle args = getArguments();
				pageIndex = args.getInt(ARG_PAGE_INDEX);
				pageCount = args.getInt(ARG_PAGE_COUNT);
				
				View rootView = inflater.inflate(R.layout.fragment_mini_tour, container, false);
				
				FragmentManager fragmentManager = getChildFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager
						.beginTransaction();
				
				
				// The content fragment is added only when none with TAG_INFO exists yet; otherwise
				// pageContent is taken from the existing one.
				if(fragmentManager.findFragmentByTag(TAG_INFO)==null){
					WelvavexBaseActivity act = ((WelvavexBaseActivity) getActivity()); 
                	// The index is 1-based, so this fires on the fifth page, and only when the
                	// content fragment is first added, not when a restored one is found.
                	if(pageIndex == PAGE_COUNT){
                		act.trackEventRes(R.string.ScoutCategory_MiniTour, R.string.CommonAction_Completion);
                	}
					// The page index is passed on so the child can choose its layout.
					pageContent = new FrameAnimationFragment(pageIndex);
					fragmentTransaction.add(R.id.mini_tour_farme, pageContent, TAG_INFO);
					fragmentTransaction.commit();
				} else {
					pageContent = (FrameAnimationFragment) fragmentManager.findFragmentByTag(TAG_INFO);
				}
				
				LinearLayout layout = createDotsLayout();
				
				ViewGroup miniTourContainer = (ViewGroup) rootView; 
				miniTourContainer.addView(layout);
				
				return rootView;
			}

			private LinearLayout createDotsLayout()
			{
				dotsLayout = new LinearLayout(getActivity());
				// Zero height with weight 0.1 lets the parent's layout weights decide the dot
				// row's height.
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.1f);
				dotsLayout.setLayoutParams(layoutParams);
				dotsLayout.setOrientation(LinearLayout.HORIZONTAL);
				dotsLayout.setGravity(Gravity.CENTER);
				dotsLayout.setBackgroundColor(Color.TRANSPARENT);
				// Adds one dot per page, so child i of this layout is the dot for page i + 1.
				dotsLayout = addDots(pageCount,dotsLayout);
				return dotsLayout;
			}
			
			@Override
			public void onActivityCreated(Bundle savedInstanceState) {
				// Converts the 1-based index to a dot position; page 3 highlights dot 2, the third
				// one.
				updateDots(pageIndex-1);
				super.onActivityCreated(savedInstanceState);
			}
			
			/**
			 * Relies on dotsLayout holding at least pageCount ImageView children, which
			 * createDotsLayout sets up in onCreateView.
			 */
			public void updateDots(int index){
				for(int i = 0;i < pageCount;i++){
					ImageView imageView = (ImageView) dotsLayout.getChildAt(i);

					if (i == index){
						imageView.setBackgroundDrawable(selectedDot);
					}
					else{
						imageView.setBackgroundDrawable(unselectedDot);
					}
				}
			}
			
			private LinearLayout addDots(int page,LinearLayout layoutForDots){
				
				for (int i = 0; i < page; i++)
				{  
					ImageView imageView = new ImageView(getActivity());
					
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) dotSize,(int) dotSize);
					// With a 14-pixel dot, this gives 7 pixels on each side and 14 above and
					// below.
					layoutParams.setMargins((int) dotSize / 2, (int) dotSize,(int) dotSize / 2, (int) dotSize);
					imageView.setLayoutParams(layoutParams);
					// The tag is the dot's 0-based page position.
					imageView.setTag(i);
					imageView.setOnClickListener(this);
					imageView.setBackgroundDrawable(unselectedDot);
					// The first dot starts out selected, and updateDots corrects it once the real
					// page is known.
					if (i == 0)
					{
						imageView.setBackgroundDrawable(selectedDot);
					}
					layoutForDots.addView(imageView);
				}
				return layoutForDots;
			}

		

			@Override
			public void onClick(View v) {
				
				
			}
		}
	}
}
