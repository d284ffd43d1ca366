/*
 * Builds a ModuleInfo for one module by finding its XML request-config files under the servlet
 * context and parsing each one into page and request definitions. getModuleInfo gets the matching
 * files from getConfigFile, then initModuleInfo parses each with the shared static DOM factory and
 * passes the document to addPageInfo and addRequestInfo. addRequestInfo descends through
 * getRequestInfo into parameter, property, result and nested target elements. Class names in
 * attributes are resolved with Class.forName. Duplicate page ids, request ids or property names
 * raise ConfigurationException, with message text looked up through the instance's Resource.
 */
package nga.servlet;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import nga.servlet.config.ModuleInfo;
import nga.servlet.config.PageInfo;
import nga.servlet.config.ParameterInfo;
import nga.servlet.config.PropertyInfo;
import nga.servlet.config.PropertyInfoMap;
import nga.servlet.config.RequestInfo;
import nga.servlet.config.ResultInfo;
import nga.servlet.config.TargetInfo;
import nga.servlet.config.TargetInfoList;
import nga.util.ConfigurationException;
import nga.util.Resource;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 要求設定初期化クラスです。
 */
class RequestConfigInitializer {

    /** DOMパーサのファクトリ **/
    private static DocumentBuilderFactory builderFactory = DocumentBuilderFactory.
        newInstance();

    static {
        //外部エンティティを読み込まない
        try {
            // Runs once, when the class loads, and affects every parse. If the parser rejects the
            // first feature, the catch also skips the second setFeature call.
            builderFactory.setFeature(
                "http://xml.org/sax/features/external-general-entities", false);
            builderFactory.setFeature(
                "http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            //未対応のパーサではそのまま
        }
        // Sits outside the try, so it applies even when a feature above was rejected.
        builderFactory.setExpandEntityReferences(false);
    }

    /** リソース **/
    private Resource resource;

    /**
     * コンストラクタです。<br>
     */
    public RequestConfigInitializer() {
        // The bundle name is built from the package, giving "nga.servlet.Message" here.
        resource = new Resource(getClass().getPackage().getName() +
                                ".Message");
    }

    /**
     * モジュール情報を返します。<br>
     * 
     * @param moduleName
     *            モジュール名
     * @param config
     *            サーブレット設定
     * @param context
     *            サーブレットコンテキスト
     * @return モジュール情報
     * @throws ServletException
     *             設定が誤っているとき
     */
    public ModuleInfo getModuleInfo(String moduleName, ServletConfig config, ServletContext context) throws
        ServletException {
        //モジュール情報
        ModuleInfo moduleInfo = new ModuleInfo(moduleName);

        //設定ファイルのディレクトリを取得して、設定ファイル群を読み込み
        File[] files = getConfigFile(moduleName, config, context);
        // Every file fills the same moduleInfo, so page and request ids must be unique across all
        // of the module's files, not just within one. The first failure stops the loop and is
        // wrapped in ServletException, so the partly filled moduleInfo is never returned.
        for (int i = 0; i < files.length; i++) {
            try {
                initModuleInfo(files[i], moduleInfo);
            } catch (Exception e) {
                //例外がでたら通知
                throw new ServletException(e);
            }
        }

        //モジュール情報を返す
        return moduleInfo;
    }

    /**
     * 要求設定ファイルのファイルパス配列を返します。<br>
     * @param moduleName モジュール名
     * @param config サーブレット設定
     * @param context サーブレットコンテキスト
     * @return 要求設定ファイルのファイルパス配列
     */
    private File[] getConfigFile(String moduleName, ServletConfig config, ServletContext context) {
        //要求設定ファイルのディレクトリを取得
        String configDir = config.getInitParameter(
            CongaServlet.CONFIG_DIR);
        // Both a missing and an empty init parameter fall back to the directory "conf".
        if (configDir == null || configDir.length() == 0) {
            //デフォルトのまま
            configDir = "conf";
        }

        //先頭の区切り文字があれば削る
        if (configDir.charAt(0) == '/' || configDir.charAt(0) == '\\') {
            // Only one leading separator is removed. For module "admin", both "/conf" and "conf"
            // become "admin/conf" on the next step.
            configDir = configDir.substring(1);
        }

        //モジュール名をディレクトリパスの前につける
        configDir = moduleName + "/" + configDir;

        //要求設定ファイルの名前文字列を取得
        String configFile = config.getInitParameter(
            CongaServlet.CONFIG_FILE);
        // Only null gets the default here. An empty name gives starIndex -1; prefix and suffix
        // then both end up null, and the filter accepts every file in the directory.
        if (configFile == null) {
            //デフォルトのまま
            configFile = "*request-config.xml";
        }

        //フィルタ用に文字列を取得
        final String prefix;
        final String suffix;
        // Only the first '*' splits the pattern; any later '*' is matched literally. The default
        // "*request-config.xml" has starIndex 0, so prefix is null and suffix is
        // "request-config.xml". With no '*' (index -1), prefix is null and suffix becomes the
        // whole name, so "app.xml" also matches "myapp.xml".
        int starIndex = configFile.indexOf('*');
        if (starIndex > 0) {
            prefix = configFile.substring(0, starIndex);
        } else {
            prefix = null;
        }
        // A trailing star leaves no suffix. For "foo*", starIndex 3 is not less than 4 - 1, so
        // suffix is null and only the prefix "foo" is tested.
        if (starIndex < configFile.length() - 1) {
            suffix = configFile.substring(starIndex + 1);
        } else {
            suffix = null;
        }

        //ディレクトリを取得
        File dir = new File(context.getRealPath(configDir));

        //フィルタをつけて設定ファイルの配列を取得
        File[] files = dir.listFiles(new FilenameFilter() {
                         // Only the entry name is tested, so a subdirectory with a matching name
                         // is returned with the files.
                         public boolean accept(File file, String name) {
                         if (prefix != null && !name.startsWith(prefix)) {
                         return false;
                         }
                         if (suffix != null && !name.endsWith(suffix)) {
                         return false;
                         }

                         //問題なさそう
                         return true;
                         }
                         });

        //見つからないときは例外
        if (files == null || files.length == 0) {
            // listFiles returns null when the directory is missing or is not a directory. That
            // case and an empty match both report the directory joined with the pattern.
            throw new ConfigurationException(message("m_not_found_config_file",
                                                     dir + File.separator +
                                                     configFile));
        }

        return files;
    }

    /**
     * モジュール情報を初期化します。<br>
     * 
     * @param file
     *            要求設定ファイル
     * @param moduleInfo
     *            モジュール情報
     * @throws ConfigurationException
     *             設定が誤っているとき
     * @throws IOException
     *             指定したファイルを読み込めないとき
     * @throws SAXException
     *             指定したファイルにXML解析エラーがあるとき
     * @throws ParserConfigurationException
     *             XMLパーサを構成できないとき
     */
    private void initModuleInfo(File file, ModuleInfo moduleInfo) throws ConfigurationException,
        IOException, SAXException, ParserConfigurationException {

        //DOMツリーコンテキストを構築
        Document doc = builderFactory.newDocumentBuilder().parse(file);

        //ページ情報を登録
        addPageInfo(moduleInfo, doc);

        //要求情報を登録
        addRequestInfo(moduleInfo, doc);
    }

    /**
     * ページ情報を追加します。<br>
     * 
     * @param moduleInfo
     *            モジュール情報
     * @param doc
     *            XMLファイルのDOMツリーコンテキスト
     */
    private void addPageInfo(ModuleInfo moduleInfo, Document doc) {

        //pageを取得
        NodeList list = doc.getElementsByTagName("page");
        // getElementsByTagName searches the whole document in document order, so page elements are
        // found at any nesting depth.
        for (int i = 0; i < list.getLength(); i++) {
            //ページ情報を取得
            Node node = list.item(i);
            // Throws when id or class is missing or the class cannot be loaded, which ends the
            // load of the whole module.
            PageInfo pageInfo = getPageInfo(node);

            //重複したら例外
            if (moduleInfo.setPageInfo(pageInfo.getId(), pageInfo) != null) {
                //重複したら例外
                throw new ConfigurationException(message("m_dup_page",
                                                         pageInfo.getId()));
            }
        }
    }

    /**
     * ページ情報を取得します。<br>
     * 
     * @param node
     *            DOMノード
     * @return ページ情報
     * @throws ConfigurationException
     *             設定が誤っているとき
     */
    private PageInfo getPageInfo(Node node) throws ConfigurationException {

        //属性を取得
        NamedNodeMap attr = node.getAttributes();

        //IDを取得
        String id = getValue(attr, "id");
        // The id is checked before the class, so an element missing both reports the missing id.
        if (id == null) {
            //IDがnull
            throw new ConfigurationException(message("m_null_page_id"));
        }

        //ページ情報を構築
        PageInfo pageInfo = new PageInfo(id);

        //ベースとなるクラス名を取得
        String cls = getValue(attr, "class");
        // The class attribute is required. The PageInfo built above is discarded when it is
        // absent.
        if (cls == null) {
            //クラス名がnull
            throw new ConfigurationException(message("m_null_page_class"));
        }

        // Class.forName here uses the class loader of this class, so page classes must be visible
        // to it.
        try {

            //クラスのリフレクションを取得
            Class clazz = Class.forName(cls);
            pageInfo.setPageClass(clazz);
        } catch (ClassNotFoundException e) {
            //クラスが見つからないとき
            throw new ConfigurationException(message("m_class_not_found", cls),
                                             e);
        }

        //ページ情報を返す
        return pageInfo;
    }

    /**
     * 要求情報を追加します。<br>
     * 
     * @param moduleInfo
     *            モジュール情報
     * @param doc
     *            XMLファイルのDOMツリーコンテキスト
     */
    private void addRequestInfo(ModuleInfo moduleInfo, Document doc) {

        //requestを取得
        NodeList list = doc.getElementsByTagName("request");
        // As with pages, request elements are found at any depth. A non-null return from
        // setRequestInfo means the id was already present, possibly from an earlier file.
        for (int i = 0; i < list.getLength(); i++) {
            //要求情報を取得
            Node node = list.item(i);
            RequestInfo requestInfo = getRequestInfo(node);

            //重複したら例外
            if (moduleInfo.setRequestInfo(requestInfo.getId(), requestInfo) !=
                null) {

                //重複したら例外
                throw new ConfigurationException(message("m_dup_request",
                                                         requestInfo.getId()));
            }
        }
    }

    /**
     * 要求情報を取得します。<br>
     * 
     * @param node
     *            DOMノード
     * @return 要求情報
     * @throws ConfigurationException
     *             設定が誤っているとき
     */
    private RequestInfo getRequestInfo(Node node) throws ConfigurationException {

        //属性と値を取得
        NamedNodeMap attr = node.getAttributes();

        //IDを取得
        String id = getValue(attr, "id");
        // id is the only required request attribute. controller, page and resource may all be
        // absent.
        if (id == null) {
            throw new ConfigurationException(message("m_null_request_id"));
        }

        //要求情報を構築
        RequestInfo requestInfo = new RequestInfo(id);

        //コントローラを取得
        String controller = getValue(attr, "controller");
        // The controller attribute has the form "class.method". For "com.x.Ctl.run", the class is
        // "com.x.Ctl" and the method is "run".
        if (controller != null) {

            //クラスを取得
            int dotIndex = controller.lastIndexOf('.');
            // The last dot must have text on both sides. "a.b" passes (1 > 3 - 2 is false). ".run"
            // fails with index 0, "Foo." fails because 3 > 2, and "Foo" fails with -1.
            if (dotIndex < 1 || dotIndex > controller.length() - 2) {

                //属性の指定エラー
                throw new ConfigurationException(message(
                    "m_invalid_controller_attribute"));
            }
            try {

                //リフレクションを取得
                Class clazz = Class.forName(controller.substring(0, dotIndex));
                requestInfo.setControllerClass(clazz);

                //メソッドを取得
                String methodName = controller.substring(dotIndex + 1);
                // getMethods returns only public methods, inherited ones included.
                Method[] method = clazz.getMethods();
                
                // Methods are matched by name only, not by parameter types. With overloads,
                // whichever comes first in the array is chosen.
                for (int i = 0; i < method.length; i++) {

                    //メソッドを探す
                    if (method[i].getName().equals(methodName) &&
                        Modifier.isPublic(method[i].getModifiers())) {

                        requestInfo.setControllerMethod(method[i]);
                        break;
                    }
                }
                // Checked after the loop to report a method name that matched no public method of
                // the class.
                if (requestInfo.getControllerMethod() == null) {

                    //メソッドが見つからなかったら例外
                    throw new ConfigurationException(message(
                        "m_invalid_controller_method",
                        controller.substring(0, dotIndex), methodName));
                }
            } catch (ClassNotFoundException e) {
                //クラスが見つからないとき
                throw new ConfigurationException(message("m_class_not_found",
                                                         controller.substring(0,
                    dotIndex)), e);
            }
        }

        //ページIDを取得
        requestInfo.setPage(getValue(attr, "page"));

        //リソース名を取得
        requestInfo.setResourceName(getValue(attr, "resource"));

        //パラメータとリザルトの情報を取得
        NodeList nlist = node.getChildNodes();
        // Only direct children are examined. Text and comment nodes have names such as "#text", so
        // they match neither branch.
        for (int i = 0; i < nlist.getLength(); i++) {

            //ノードを取得
            Node child = nlist.item(i);
            String name = child.getNodeName();
            // Each matching child calls the setter again, so repeated parameter or result elements
            // each pass through setParameterInfo or setResultInfo in document order.
            if ("parameter".equals(name)) {

                //パラメータ
                requestInfo.setParameterInfo(getParameterInfo(child));
            } else if ("result".equals(name)) {

                //リザルト
                requestInfo.setResultInfo(getResultInfo(child));
            }
        }

        return requestInfo;
    }

    /**
     * リザルト情報を取得します。<br>
     * 
     * @param node
     *            DOMノード
     * @return リザルト情報
     */
    private ResultInfo getResultInfo(Node node) {

        //リザルト情報を構築
        ResultInfo resultInfo = new ResultInfo();

        //属性と値を取得
        NamedNodeMap attr = node.getAttributes();

        //ライタクラス名を取得
        String writerClass = getValue(attr, "writer");
        // The writer attribute is optional. When present, it must name a loadable class, or the
        // load fails with ConfigurationException.
        try {
            if (writerClass != null) {
                //リフレクションを取得してクラスをセット
                resultInfo.setWriter((Class) Class.forName(writerClass));
            }
        } catch (ClassNotFoundException e) {
            //クラスが見つからないとき
            throw new ConfigurationException(message("m_class_not_found",
                    writerClass), e);
        }

        //属性を追加
        for (int i = 0; i < attr.getLength(); i++) {
            // Every attribute, writer included, is also stored as a plain string pair on the
            // result.
            Node n = attr.item(i);
            resultInfo.put(n.getNodeName(), n.getNodeValue());
        }

        //ターゲットを取得
        initTarget(resultInfo.getTargetInfoList(), node.getChildNodes());

        return resultInfo;
    }

    /**
     * 画面遷移情報を初期化します。<br>
     * 
     * @param targetInfoList
     *            画面遷移情報リスト
     * @param nlist
     *            子ノードリスト
     */
    private void initTarget(TargetInfoList targetInfoList, NodeList nlist) {

        // Only direct children named "target" are taken here. Deeper levels are handled by
        // getTargetInfo calling back into this method.
        for (int i = 0; i < nlist.getLength(); i++) {
            Node child = nlist.item(i);
            if ("target".equals(child.getNodeName())) {
                //画面遷移情報を取得して追加
                targetInfoList.add(getTargetInfo(child));
            }
        }
    }

    /**
     * 画面遷移情報を取得します。<br>
     * 
     * @param node
     *            DOMノード
     * @return 画面遷移情報
     */
    private TargetInfo getTargetInfo(Node node) {

        NamedNodeMap attr = node.getAttributes();
        TargetInfo targetInfo = new TargetInfo();
        for (int j = 0; j < attr.getLength(); j++) {
            Node n = attr.item(j);
            targetInfo.put(n.getNodeName(), n.getNodeValue());
        }

        // getChildNodes also counts whitespace text, so a target written across lines gets a
        // children list even with no nested target, and that list may stay empty. An element
        // written as a bare start/end pair gets none.
        NodeList children = node.getChildNodes();
        if (children != null && children.getLength() > 0) {
            targetInfo.setChildren(new TargetInfoList());
            // Recursion depth follows the nesting depth of target elements.
            initTarget(targetInfo.getChildren(), children);
        }

        return targetInfo;
    }

    /**
     * パラメータ情報を取得します。<br>
     * 
     * @param node
     *            DOMノード
     * @return パラメータ情報
     */
    private ParameterInfo getParameterInfo(Node node) {

		//パラメータ情報を構築
		ParameterInfo parameterInfo = new ParameterInfo();

        //属性と値を取得
        NamedNodeMap attr = node.getAttributes();

        //パーサクラス名を取得
        String parserClass = getValue(attr, "parser");
        // Same rule as writer on result: parser is optional, but if present it must name a
        // loadable class.
        try {
            if (parserClass != null) {
                //リフレクションを取得してクラスをセット
                parameterInfo.setParser((Class) Class.forName(parserClass));
            }
        } catch (ClassNotFoundException e) {
            //クラスが見つからないとき
            throw new ConfigurationException(message("m_class_not_found",
                    parserClass), e);
        }

        //属性を追加
        for (int i = 0; i < attr.getLength(); i++) {
            // All attributes, parser included, are copied as strings onto the parameter info.
            Node n = attr.item(i);
            parameterInfo.put(n.getNodeName(), n.getNodeValue());
        }

        //プロパティを取得
        initProperty(parameterInfo.getPropertyInfoMap(), node.getChildNodes());

        return parameterInfo;
    }

    /**
     * プロパティ情報マップを初期化します。<br>
     * 
     * @param propertyMap
     *            プロパティ情報マップ
     * @param nlist
     *            子ノードリスト
     */
    private void initProperty(PropertyInfoMap propertyMap, NodeList nlist) {

        // Property names must be unique within one parameter element. A non-null return from put
        // is treated as a duplicate.
        for (int i = 0; i < nlist.getLength(); i++) {
            Node child = nlist.item(i);
            if ("property".equals(child.getNodeName())) {
                //プロパティ情報を取得して追加
                PropertyInfo propertyInfo = getPropertyInfo(child);
                if (propertyMap.put(propertyInfo.getName(), propertyInfo) !=
                    null) {

                    //重複しているとき
                    throw new ConfigurationException(message("m_dup_property",
                        propertyInfo.getName()));
                }
            }
        }
    }

    /**
     * プロパティ情報を取得します。<br>
     * 
     * @param node DOMノード
     * @return プロパティ情報
     */
    private PropertyInfo getPropertyInfo(Node node) {

        //属性と値を取得
        NamedNodeMap attr = node.getAttributes();
        // name is required because it becomes the map key in initProperty. It is also copied again
        // with the other attributes below.
        String name = getValue(attr, "name");
        if (name == null) {
            throw new ConfigurationException(message("m_null_property_name"));
        }

        //プロパティ情報を構築
        PropertyInfo propertyInfo = new PropertyInfo(name);

        //属性を追加
        for (int j = 0; j < attr.getLength(); j++) {
            Node n = attr.item(j);
            propertyInfo.put(n.getNodeName(), n.getNodeValue());
        }

        return propertyInfo;
    }

    /**
     * 属性値を返します。<br>
     * 
     * @param attr
     *            属性
     * @param name
     *            属性名
     * @return 属性値
     */
    private String getValue(NamedNodeMap attr, String name) {

        // Guards nodes that have no attribute map. For Element nodes the map is non-null, even
        // when it is empty.
        if (attr == null) {
            return null;
        }

        // A missing attribute yields null, but an empty one yields "", so callers' null checks let
        // empty values through.
        Node node = attr.getNamedItem(name);
        if (node != null) {
            return node.getNodeValue();
        }
        return null;
    }

    /**
     * メッセージを返します。<br>
     * 
     * @param key
     *            キー
     * @param args
     *            引数値
     * @return メッセージ
     */
    private String message(String key, Object... args) {
        // Arguments are passed through to Resource.message, which fills them into the keyed
        // message.
        return resource.message(key, args);
    }
}
