/*
 * Turns HTML or JSON text into a tree of CodeFormatListNode items for a nested code view, each
 * with a colored SpannableString label. HTML is parsed with Jsoup and walked by pHtmlObj and the
 * recursive pHtmlObj2. JSON is parsed with org.json and walked by pJsonObject and pJsonObject2,
 * which call each other for nested containers. Child nodes point back to their parent through
 * patent, and containers keep their children in leaf. Colors come from the hex constants below,
 * applied with ForegroundColorSpan.
 */
package cn.wellalix.widget.CodeFormat;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import cn.nr19.u.J;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;

public class CodeFormatUtils {

    private static final String NAME = "#9128AB";
    private static final String TAG = "#98440f";
    private static final String TEXT = "#3EB599";
    private static final String MSG = "#87d1ff";
    private static final String BOOLEAN = "#EF578F";
    private static final String INT = "#48D1CC";

    /**
     * 格式化 HTML，带层级的显示效果
     */
    public static List<CodeFormatListNode> pHtml( String html ){
        if( J.empty2( html ) )return null;

        Document doc = Jsoup.parse(html);

        // A document with head content is walked from the root so that head and body both appear;
        // otherwise only body's children become top-level nodes.
        if( doc.head() != null && doc.head().childNodeSize() > 0 ){
            return pHtmlObj( null, doc );
        }
        return pHtmlObj( null,doc.body() );
    }

    /**
     * 将 html body 中的内容单独处理
     */
    public static List<CodeFormatListNode> pHtmlBody( String html ){
        if( J.empty2( html ) )return null;
        Document doc = Jsoup.parse(html);
        return pHtmlObj( null, doc.body() );
    }

    /**
     * 输入 json 文本，输出处理后的节点列表
     */
    public static List<CodeFormatListNode> pJson(String json ){
        if( J.empty2( json ) )return null;
        try {
            // 如果是 <pre>js字符串</pre> 则单独提出一块处理
            if( json.matches("(?s)^[\\n|\\s]*<pre.*?</pre>[\\n|\\s]*$") ){

                String js = Jsoup.parse(json).body().child(0).html();
                JSONObject jsonObject = new JSONObject( js );
                return pJsonObject( null,jsonObject );

            }

            // nextValue yields an object or array for structured text; a bare scalar fails the
            // JSONObject cast in pJsonObject and ends as null.
            Object o = new JSONTokener(json).nextValue();
            if( o == null )return null;

            return pJsonObject(null,o);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }



    public static List<CodeFormatListNode> pHtmlObj( CodeFormatListNode p, Element o ){
        if( o == null ) return null;

        List<CodeFormatListNode> list = new ArrayList<>();
        // Children that map to null, such as a doctype or whitespace-only text, are left out.
        for( Node node : o.childNodes() ){
            CodeFormatListNode obj = pHtmlObj2( p,node );
            if( obj != null ) list.add(obj);
        }
        return list;
    }

    private static ForegroundColorSpan getColor( String c ){
        return new ForegroundColorSpan(Color.parseColor(c));
    }

    private static void append( SpannableStringBuilder builder, String str ,String c ) {
        if( str == null )return;
        // The start is taken before appending so the span covers exactly the new text. Its
        // exclusive end keeps later plain appends, like the spaces and quotes between attributes,
        // uncolored.
        int stat = builder.length();
        builder.append(str);
        builder.setSpan(getColor(c),stat,builder.length(),Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
    }

    private static SpannableString getText( String t,String c ){
        SpannableString ss = new SpannableString( t );
        ss.setSpan(getColor(c), 0, t.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return ss;
    }

    /**
     * 解析 html 节点
     */
    private static CodeFormatListNode pHtmlObj2( CodeFormatListNode patent,Node node  ) {
        CodeFormatListNode cnf = new CodeFormatListNode();

        if( patent != null ){
            cnf.patent = patent;
        }

        SpannableStringBuilder builder;
        // Node kinds are told apart by Jsoup node names. A doctype is dropped, comments and data
        // nodes return at once as leaves, and text and elements go on to the child handling below.
        if( node.nodeName().equals("#doctype") ){
            return null;
        } else if( node.nodeName().equals( "#comment" ) ){
            cnf.text = getText("<!--"+node.attr("#comment")+"-->",MSG);
            return cnf;
        } else if( node.nodeName().equals( "#data" ) ){
            cnf.text = new SpannableString(node.attr("#data"));
            return cnf;
        } else if( node.nodeName().equals( "#text" ) ){
            cnf.text = new SpannableString(node.outerHtml());
            builder = null;
        } else {
            new ForegroundColorSpan(Color.parseColor("#FFA416"));

            // Builds the opening tag without its closing bracket, such as <a href="x", with the
            // name, attribute keys and values in three colors.
            builder = new SpannableStringBuilder();
            append(builder,"<"+node.nodeName(),NAME);
            for( Attribute a : node.attributes() ){
                builder.append(" ");
                append(builder,a.getKey(),TAG);
                builder.append("=\"");
                append(builder,a.getValue(),TEXT);
                builder.append("\"");
            }
        }

        if( node.childNodeSize() > 0  ) {
            //如果只有一个#text节点
            if( builder != null && node.childNodeSize() == 1 && node.childNode(0).nodeName().equals("#text") ){
                builder.append(">");
                builder.append( node.childNode(0).outerHtml() );
                append(builder,"</"+node.nodeName()+">",NAME);
            } else {

                if( builder != null ) append(builder,">",NAME);

                // Otherwise the closing tag goes to endText, and the children become leaf nodes
                // whose parent is this node.
                cnf.endText = getText("</"+node.nodeName()+">",NAME);

                cnf.leaf = new ArrayList<>();
                for (Node o : node.childNodes()  ) {
                    CodeFormatListNode obj = pHtmlObj2(cnf,o);
                    if( obj != null ) cnf.leaf.add(obj);
                }
            }
        }else if( builder != null ) {

            // A childless element gets either a self-closing end or an explicit closing tag,
            // chosen by matching its outerHtml.
            if( node.outerHtml().matches("/[\\s]*?>$") ){
                append(builder,"/>",NAME);
            } else {
                append(builder,"></"+node.nodeName()+">",NAME);
            }

        }

        if( builder != null ) cnf.text = new SpannableString(builder);

        // 空白内容不显示
        if( cnf.text != null ){
            // Whitespace-only labels return null, so the indentation text Jsoup keeps between tags
            // never shows as a row.
            if( J.empty( cnf.text.toString().trim() ) == true ){
                return null;
            }
        }

        return cnf;
    }



    private static List<CodeFormatListNode> pJsonObject( CodeFormatListNode p,Object obj ){

        try {
            List<CodeFormatListNode> list = new ArrayList<>();

            // Array items are keyed by their index as text, such as "0" and "1", and object
            // members by their trimmed key. Any exception turns the whole list into null.
            if( obj instanceof JSONArray ){
                JSONArray array = (JSONArray ) obj;

                for (int i = 0; i < array.length(); i++) {
                    list.add(pJsonObject2(p,"" + i,array.get(i),true));
                }
            } else {
                JSONObject jsonObject = (JSONObject) obj;

                for (Iterator<String> it = jsonObject.keys(); it.hasNext(); ){
                    String key = it.next().trim();
                    Object value = jsonObject.get(key);
                    CodeFormatListNode o = pJsonObject2(p,key,value,false);
                    if( o != null ) list.add(o);
                }
            }
            return list;
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * isArrayItem is true for array items, whose index key is shown without quotes.
     */
    private static CodeFormatListNode pJsonObject2( CodeFormatListNode p,String key, Object obj,boolean isArrayItem ){
        try {


            //如果子级是一个 {}
            if( obj instanceof JSONObject ){
                CodeFormatListNode node = new CodeFormatListNode();
                if( isArrayItem ){
                    node.text = getText(key,NAME);
                }else {
                    node.a = key;
                    node.text = getText("\""+ key +"\"",NAME);
                }

                node.patent = p;

                JSONObject jsonObject = (JSONObject) obj;

                node.leaf = pJsonObject( node,jsonObject );
                return node;
            }

            //如果子级是一个 []
            if( obj instanceof JSONArray ){
                JSONArray array = (JSONArray ) obj;

                CodeFormatListNode node = new CodeFormatListNode();
                if( isArrayItem ){
                    node.text = getText(key,NAME);
                }else {
                    node.a = key;
                    node.text = getText("\""+ key +"\"",NAME);
                }
                node.a = key;
                node.patent = p;

                node.leaf = new ArrayList<>();

                for (int i = 0; i < array.length(); i++) {
                    CodeFormatListNode o = pJsonObject2(node,"" + i,array.get(i),true);
                    if( o != null ) node.leaf.add(o);
                }
                return node;
            }

            CodeFormatListNode node = new CodeFormatListNode();

            SpannableStringBuilder builder = new SpannableStringBuilder();

            // Scalars show as a quoted key, a full-width colon and the value, such as "age"：3, and
            // the key is quoted here for array items too. Strings, Integers and Booleans each get
            // their own color. Other values, such as a Long or Double, show no value text.
            append(builder,"\""+ key +"\"",NAME);
            builder.append("：");

            // 文本内容 TEXT
            if( obj instanceof String ){
                append(builder,"\""+obj.toString()+"\"",TEXT);
            } else if( obj instanceof Integer ){
                append(builder, obj.toString(),INT);
            } else if( obj instanceof Boolean ){
                append(builder, obj.toString(),BOOLEAN);
            }


            node.text = new SpannableString( builder );

            node.a = key;
            node.v = obj;
            node.patent = p;

            return node;

        }catch ( Exception e ){
            e.printStackTrace();
        }
        return null;
    }



}
