/*
 * An empty ViewModel with no state or methods of its own.
 */
package com.garvatro.android.pdfreader.ui.vpn;

import androidx.lifecycle.ViewModel;

public class VpnViewModel extends ViewModel {
}
