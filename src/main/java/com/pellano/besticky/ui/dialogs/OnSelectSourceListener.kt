/*
 * Gives NavigationView's item-selected callback its own type, adding no members.
 */
package com.pellano.besticky.ui.dialogs

import com.google.android.material.navigation.NavigationView

interface OnSelectSourceListener : NavigationView.OnNavigationItemSelectedListener
