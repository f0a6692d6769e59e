package cn.wellalix.utils.ad

class Adtest {
}
