/*
 * Supplies one CameraFragment per page to a ViewPager, each created with its position as the
 * camera id it follows and with the shared MainActivity. The page count and the width fraction of
 * every page are held here and can be changed through the setters.
 */
package irina.hsiloggermonitor;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;

public class CameraPagerAdapter extends FragmentPagerAdapter
{
    Context context;
    int pagesCount;
    LayoutInflater inflater;
    MainActivity activity;

    float pageWidth;

    public CameraPagerAdapter(FragmentManager fm, MainActivity activity, Context context, int pagesCount, float pageWidth)
    {
        super(fm);
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.activity = activity;
        setPagesCount(pagesCount);
        this.pageWidth = pageWidth;
    }

    @Override
    public Fragment getItem(int position)
    {
        // FragmentPagerAdapter calls this only when no fragment exists yet for the position;
        // existing ones are reused by the fragment manager.
        return CameraFragment.newInstance(position, activity);
     }

    @Override
    public int getCount()
    {
        return pagesCount;
    }

    /**
     * A new count takes effect on the pager once notifyDataSetChanged is called.
     */
    public void setPagesCount(int pagesCount)
    {
        this.pagesCount = pagesCount;
    }

    /**
     * With no pages, every existing fragment is reported as removed, so notifyDataSetChanged drops
     * them; otherwise all pages keep their place.
     */
    @Override
    public int getItemPosition(Object object) {
           if (pagesCount <= 0) {
                return POSITION_NONE;
            }
            return POSITION_UNCHANGED;
    }

    @Override
    public float getPageWidth(int position) {
        // Every page gets the same fraction of the pager's width.
        return pageWidth;
    }

    public void setPageWidth(float pageWidth) {
        this.pageWidth = pageWidth;
    }
}
