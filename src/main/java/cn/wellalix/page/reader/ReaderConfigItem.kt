/*
 * Reader settings that Gson fills from stored JSON.
 */
package cn.wellalix.page.reader

class ReaderConfigItem {
    
    var contentRule = "#content\n" +
            ".content\n";
    
    var catalogBt = 1
    var setupBt = 2
    
}
