/*
 * Lays out a fixed grid of square icon cells and, once started, keeps swapping random cells to
 * other icons with a fade. The constructor creates rows×columns ImageViews and starts LoadIcons.
 * LoadIcons reads icon names from an XML resource off the main thread and then fills every cell
 * from mAllIcons. mAllIcons works as a rotating queue: each fill takes the head name and moves it
 * to the tail, so a name comes back only after the whole list has been used. start() and stop()
 * control a Handler loop that re-posts itself every DELAY milliseconds.
 */
package org.calnevia.snackpack;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IconGridView extends ViewGroup implements Handler.Callback{
    private static final String TAG="IconGridView";
    private static final int MSG_FLIP=1;
    /**
     * Milliseconds between flip rounds; each round's fade-out and fade-in take 500 ms apiece, so a
     * round ends well before the next one begins.
     */
    private static final int DELAY=3000;

    /**
     * Grid cell of one child index, as computed by getLocation.
     */
    private class Location {
        public int row;
        public int column;
    }

    /**
     * Second half of a flip: when the fade-out ends, the cell gets the next queued icon and fades
     * back in.
     */
    private class FlipAnimationListener implements Animation.AnimationListener {
        private ImageView view;

        public FlipAnimationListener(ImageView view ) {
            this.view = view;
        }

        public void onAnimationStart(Animation animation) {}
        public void onAnimationRepeat(Animation animation) {}
        public void onAnimationEnd(Animation animation) {
            // getIdentifier turns the stored drawable name into a resource id and returns 0 when
            // no drawable has that name.
            view.setImageResource( getResources().getIdentifier(mAllIcons.get(0), "drawable", "org.calnevia.snackpack"));
            // Rotating the queue moves the shown name to the tail, so flips go through every icon
            // before reusing one.
            mAllIcons.add(mAllIcons.get(0));
            mAllIcons.remove(0);
            Animation a = new AlphaAnimation(0.0f, 1.0f);
            a.setDuration(500);
            view.startAnimation(a);
        }
    }

    /**
     * The section follows the latest category tag met in document order; items that come before
     * any category leave section at 0, match no case and are dropped.
     */
    private class LoadIcons extends AsyncTask<Void, Void, Void> {
        private final int SECTION_LATEST=1;
        private final int SECTION_APP_DRAWER=2;
        private final int SECTION_ALL=3;

        @Override
        protected Void doInBackground(Void... args) {
            mAllIcons=new ArrayList<String>();
            mNewIcons=new ArrayList<String>();
            int section=0;
            XmlResourceParser icons = getResources().getXml(R.xml.drawable);
            try {
                int event = icons.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    if (event == XmlPullParser.START_TAG) {
                        if(icons.getName().equals("category")) {
                            // A category's first attribute is its title; two titles are told
                            // apart, and any other title counts as the general section.
                            if(icons.getAttributeValue(0).equals("Latest Update")) {
                                section=SECTION_LATEST;
                            } else if(icons.getAttributeValue(0).equals("App Drawer Icons")){
                                section=SECTION_APP_DRAWER;
                            } else {
                                section=SECTION_ALL;
                            }
                        } else if(icons.getName().equals("item")) {
                            // Latest items go to mNewIcons, general items go to mAllIcons (the
                            // list the grid draws from), and app-drawer items are skipped.
                            switch(section) {
                                case SECTION_LATEST:
                                    mNewIcons.add(icons.getAttributeValue(0));
                                    break;
                                case SECTION_ALL:
                                    mAllIcons.add(icons.getAttributeValue(0));
                                    break;
                                case SECTION_APP_DRAWER:
                                    break;
                            }
                        }
                    }
                    event = icons.next();
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            icons.close();
            // One shuffle per load gives the grid a different starting order each time; later
            // rotation keeps that order.
            Collections.shuffle(mAllIcons);
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // onPostExecute runs on the main thread, so the child views may be changed here but
            // not in doInBackground.
            initViews();
        }
    }

    private int mRowCount;
    private int mColCount;
    /**
     * Side of one square cell in pixels, set in onMeasure and read by onLayout; it is 0 until the
     * first measure.
     */
    private int mCellSize=0;

    /**
     * The Handler binds to the looper of the thread that builds the view, so MSG_FLIP is handled
     * there, normally the UI thread.
     */
    private Handler mHandler=new Handler(this);
    private Random rnd=new Random();

    private ArrayList<String> mAllIcons;
    private ArrayList<String> mNewIcons;

    private ImageView spareView;

    public IconGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray aa = context.getTheme().obtainStyledAttributes(attrs, R.styleable.IconGridView, 0, 0);
        int padding = 0;
        try {
            // Rows and columns default to 1; they are divisors in onMeasure and getLocation, so a
            // value of 0 throws ArithmeticException.
            mRowCount = aa.getInt(R.styleable.IconGridView_rows, 1);
            mColCount = aa.getInt(R.styleable.IconGridView_columns, 1);
            padding = aa.getDimensionPixelSize(R.styleable.IconGridView_cellPadding, 0);
        } finally {
            aa.recycle();
        }
        // One child per cell is created here, and the later loops all rely on this child count.
        for(int i=0; i<mColCount*mRowCount; i++) {
            ImageView image = new ImageView(context);
            image.setPadding(padding, padding, padding, padding);
            addView(image);
        }
        new LoadIcons().execute();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int restrictedWidth = width-getPaddingLeft()-getPaddingRight();
        int restrictedHeight = height-getPaddingTop()-getPaddingBottom();

        // The cell is the largest square that fits both ways: for example, 400×600 with no
        // padding, 4 columns and 3 rows gives min(600/3, 400/4) = min(200, 100) = 100 px.
        int heightBased=restrictedHeight/mRowCount;
        int widthBased=restrictedWidth/mColCount;

        mCellSize=Math.min(heightBased, widthBased);

        measureChildren(MeasureSpec.makeMeasureSpec(mCellSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(mCellSize, MeasureSpec.EXACTLY));

        // The view keeps the full offered size even when the cells fill less of it, which leaves
        // space unused at the right or bottom.
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are placed again only when this view's bounds have changed.
        if(changed) {
            int paddingLeft, paddingTop;
            // child coordinates are relative to this view, not to its parent
            paddingTop=getPaddingTop();
            paddingLeft=getPaddingLeft();

            for (int i=0; i<getChildCount(); i++) {
                View child=getChildAt(i);
                Location loc=getLocation(i);
                // With 4 columns, index 6 gives row 1, column 2.
                int childTop=paddingTop+loc.row*mCellSize;
                int childLeft=paddingLeft+loc.column*mCellSize;
                Log.d(TAG, "Child "+i+": "+childTop+", "+childLeft);
                child.layout(childLeft, childTop, childLeft+mCellSize, childTop+mCellSize);
            }
        }
    }

    /**
     * Row-major mapping: with 3 columns, index 7 gives row 7/3 = 2 and column 7 - 3×2 = 1.
     */
    private Location getLocation(int index) {
        Location loc=new Location();
        loc.row=index/mColCount;
        loc.column=index-mColCount*loc.row;
        return loc;
    }

    /**
     * Needs mAllIcons to be non-empty, since get(0) throws otherwise; each child takes the head
     * name, which is then rotated to the tail as in a flip.
     */
    private void initViews() {
        for(int i=0; i<getChildCount(); i++) {
            ImageView image=(ImageView)getChildAt(i);
            image.setImageResource(getResources().getIdentifier(mAllIcons.get(0), "drawable", "org.calnevia.snackpack"));
            mAllIcons.add(mAllIcons.get(0));
            mAllIcons.remove(0);
        }
    }

    /**
     * Each call queues one more MSG_FLIP that re-posts itself, so calling stop() first keeps only
     * a single loop running.
     */
    public void start() {
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_FLIP), DELAY);
    }

    /**
     * Removes the pending flip; fades already running still finish and swap their icon.
     */
    public void stop() {
        mHandler.removeMessages(MSG_FLIP);
    }

    @Override
    public boolean handleMessage(Message message) {
        if(message.what==MSG_FLIP) {
            // Two cells are picked per round, each on its own, so the same cell can be picked
            // twice and get two overlapping fades.
            for(int i=0; i<2; i++) {
                ImageView image=(ImageView)getChildAt(rnd.nextInt(getChildCount()));
                Animation a = new AlphaAnimation(1.0f, 0.0f);
                a.setDuration(500);
                a.setAnimationListener(new FlipAnimationListener(image));
                image.startAnimation(a);
            }
            // Re-posting keeps the loop running until stop() removes the pending message.
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_FLIP), DELAY);
            return true;
        }
        // Messages with any other code are left unhandled.
        return false;
    }
}
