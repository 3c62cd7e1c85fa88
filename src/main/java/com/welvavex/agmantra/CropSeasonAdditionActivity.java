/*
 * Screen that shows the crop-season layout and reports its localized screen name; all other
 * behaviour comes from ScoutBaseActivity.
 */
package com.welvavex.agmantra;

import android.os.Bundle;

public class CropSeasonAdditionActivity extends ScoutBaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_crop_season);
    }

    @Override
    public String getScreenName()
    {
        return getString(R.string.ScoutScreen_CropSeason);
    }
}
