/*
 * Holds an icon resource id paired with a text resource id.
 */
package com.pellano.besticky.utilities

class SS5ScrolInfo( val iconResId:Int, val textResId:Int ){

}
