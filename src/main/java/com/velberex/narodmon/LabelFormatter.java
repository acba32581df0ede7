/*
 * Overrides the base formatter so that a line shows only the _modV value, " : " and the _deviceV
 * value, ignoring all other arguments.
 */
package com.velberex.narodmon;

import android.content.Context;

class LabelFormatter extends com.gartavio.core.LogFormat {
    LabelFormatter(Context context) {
        super(context);
    }

    @Override
    public String formatLine(String _contextV, String _msgV, String _deviceV, String _modV, String _timeV,
                    String _deviceNameV, String _userNameV) {
        return _modV + " : " + _deviceV;
    }
}
