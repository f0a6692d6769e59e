// Stand-in for EasyFloat's OnInvokeView: receives the float's inflated layout.
package com.lzf.easyfloat.interfaces

import android.view.View

interface OnInvokeView {
    fun invoke(view: View?)
}
