// Stand-in for EasyFloat's ShowPattern (the float lives on the current activity's window).
package com.lzf.easyfloat.enums

enum class ShowPattern { ALL_TIME }
