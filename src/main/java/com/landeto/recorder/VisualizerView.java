/*
 * Draws a list of amplitudes as vertical lines centred on the view's middle, one pixel per
 * amplitude. In record mode, addAmplitude grows the list and the newest entries that fit the width
 * are drawn in red. setAmplitudes switches to play mode, where drawing starts at a point set by
 * the cursor percentage; lines up to the cursor are green and lines after it are white.
 * onSizeChanged creates the list on the first layout and rescales it on later size changes.
 */
package com.landeto.recorder;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class VisualizerView extends View
{
    private static final int LINE_WIDTH = 1; // width of visualizer line
    /**
     * Static and reassigned by every constructor, so all instances use the value set by the one
     * built last; each amplitude is divided by 45 in landscape or 25 in portrait to get its line
     * length.
     */
    private static int LINE_SCALE; // scales visualizer line
    private boolean mIsPlayMode = false;
    private List<Float> mAmplitudes; // amplitudes for line lengths
    private int mWidth; // width of this View
    private int mHeight; // height of this View

    /**
     * Play position as a percentage, 0 to 100, of the amplitude list.
     */
    private float mCurser = 0;
    private Paint mLinePaintGreen; // line painter
    private Paint mLinePaintWhite; // line painter
    private Paint mLinePaintRed; // line painter


    public VisualizerView (Context context, AttributeSet attrs)
    {
        super( context, attrs );

        mLinePaintGreen = new Paint();
        mLinePaintGreen.setColor( Color.GREEN );
        mLinePaintGreen.setStrokeWidth( LINE_WIDTH );

        mLinePaintWhite = new Paint();
        mLinePaintWhite.setColor( Color.WHITE );
        mLinePaintWhite.setStrokeWidth( LINE_WIDTH );

        mLinePaintRed = new Paint();
        mLinePaintRed.setColor( Color.RED );
        mLinePaintRed.setStrokeWidth( LINE_WIDTH );

        // Line scale depends on the current screen orientation
        boolean isLandscapeScreen = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        LINE_SCALE = isLandscapeScreen ? 45 : 25;
    }

    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh)
    {

        mWidth = w;
        mHeight = h;
        List<Float> amplitudesTemp = new ArrayList<Float>( mWidth / LINE_WIDTH );

        // oldh 0 means the first layout: record mode starts an empty list, while a list already
        // given by setAmplitudes is kept.
        if ( oldh == 0 )
        {
            if ( !mIsPlayMode )
                mAmplitudes = amplitudesTemp;
        }
        else
        {
            if ( mAmplitudes != null )
            {
                for ( int i = 0; i < mAmplitudes.size(); i++ )
                {
                    // Rescales every entry to the new height; onDraw picks the ones that fit the
                    // width. For example, 50 becomes 100 when the height goes from 200 to 400.
                    amplitudesTemp.add( mAmplitudes.get( i ) * h / oldh );
                }
            }
            mAmplitudes = amplitudesTemp;
        }
    }

    /**
     * Called to clean visualizer.
     */
    public void clear ()
    {
        if ( mAmplitudes != null )
        {
            mAmplitudes.clear();
        }
    }

    /**
     * Called to add new amplitude to visualizer queue.
     */
    public void addAmplitude (float amplitude)
    {
        // The list must already exist, which it does after the first onSizeChanged or after
        // setAmplitudes.
        mAmplitudes.add( amplitude ); // add newest at end of list
    }

    @Override
    public void onDraw (Canvas canvas)
    {
        final int mid = mHeight / 2; // get the middle of the View
        float skipX = 0;

        float currentX = 0;
        if ( !mIsPlayMode )
        {
            // Shifts the start so the last mWidth entries fill the view; e.g. 500 entries in a 300
            // px view start at 200.
            if ( mAmplitudes.size() * LINE_WIDTH - mWidth > 0 )
            {
                currentX = mAmplitudes.size() * LINE_WIDTH - mWidth;
            }

        }
        else
        {
            // Puts the cursor position at the right edge; e.g. 1000 entries at cursor 50 in a 300
            // px view start at 500 - 300 = 200. The loop returns once it passes the width.
            if ( mAmplitudes.size() * LINE_WIDTH * mCurser / 100 - mWidth > 0 )
            {
                currentX = (int) (((mAmplitudes.size() * LINE_WIDTH * mCurser / 100) - mWidth));
                Log.d( "x", "currentX " + currentX + ", mWidth " + mWidth + ", mCurser " + mCurser + ", mAmplitudes.size() " + mAmplitudes.size() );
            }
        }

        skipX = currentX;

        for ( ; currentX < mAmplitudes.size() * LINE_WIDTH; currentX += LINE_WIDTH )
        {
            float curX = currentX / LINE_WIDTH;
            float scale = mAmplitudes.get( (int) curX ) / LINE_SCALE;


            Paint linePaint = mLinePaintWhite;
            if ( !mIsPlayMode )
            {
                linePaint = mLinePaintRed;
            }
            else
            {
                if ( (currentX - skipX) > mWidth )
                {
                    return;
                }
                float currentProcent = (currentX * 100) / (mAmplitudes.size() * LINE_WIDTH);
                if ( currentProcent > mCurser )
                {
                    linePaint = mLinePaintWhite;
                }
                else
                {
                    linePaint = mLinePaintGreen;
                }

            }

            // skipX moves the first drawn entry to x 0, and each line spans scale pixels, half
            // above the middle and half below.
            canvas.drawLine( currentX - skipX, mid + scale / 2, currentX - skipX, mid - scale / 2, linePaint );
        }
    }

    public void setAmplitudes (List<Float> amplitudes)
    {
        // The given list is stored as is, and play mode then stays on for the life of the view.
        mAmplitudes = amplitudes;
        mIsPlayMode = true;
    }

    public List<Float> getAmplitudesFull ()
    {
        return mAmplitudes;
    }

    public void setCurser (float curser)
    {
        this.mCurser = curser;
    }

}
