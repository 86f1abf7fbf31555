/*
 * Renders assistant bubbles. request sends the text to the gateway on a daemon thread and caches
 * the returned html. attach puts a pooled WebView into a container and loads the html, and load
 * falls back to escaped plain text when given null. onPageFinished then fixes each view's height
 * to its content. The cache and inflight set are shared with worker threads under the cache lock;
 * the pool lists free and all have no lock, so they stay on the calling thread.
 */
package com.tellalor.pet

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * 助手气泡里 markdown 视图的渲染与池化。原文发网关，拿回净化好的 html，
 * 塞给 WebView 显示；没有 html 时退回原文 MdPlain。
 *
 * WebView 是重 View，所以用一小排池化视图循环复用：
 * `obtain` 取一个空的，`recycle` 放回；超上限且都在用时复用最旧的，丢弃它上一条内容。
 * 各 WebView 自己算的高度也钉在自己身上。
 */
class ChatRender(
    context: Context,
    private val config: () -> PetConfig,
) {
    // 取屏幕度量、打开外部浏览器都用 Application context。
    private val app = context.applicationContext
    // WebView 用宿主 Context 创建。
    private val host = context
    /**
     * Used by widthOf to turn its 48dp margin into pixels.
     */
    private val density = app.resources.displayMetrics.density

    // 进程内渲染缓存，原文 → html；命中就不再请求网关。
    private val cache = HashMap<String, String>()
    /**
     * Texts whose gateway request is still running, guarded by the cache lock, so a second request
     * for the same text returns at once.
     */
    private val inflight = HashSet<String>()

    /**
     * free holds idle pooled views; all holds every created view, and the view at index 0 is the
     * next one taken when none is idle.
     */
    private val free = ArrayDeque<WebView>()
    private val all = ArrayList<WebView>()

    /**
     * Locked because worker threads in request write to the cache.
     */
    fun cached(text: String): String? = synchronized(cache) { cache[text] }

    /**
     * Tries an idle view first, then creates one while fewer than MAX_VIEWS exist, and otherwise
     * takes all[0]. With MAX_VIEWS 2 and both views attached, a third call pulls the first view
     * out of its parent and moves it to the end, so the next such call takes the other view.
     */
    fun obtain(): WebView {
        free.removeFirstOrNull()?.let { return it }
        if (all.size < MAX_VIEWS) {
            return create().also { all.add(it) }
        }
        val v = all.removeAt(0)
        detach(v)
        all.add(v)
        return v
    }

    fun recycle(view: WebView) {
        detach(view)
        // The membership check stops a repeated recycle from queuing one view twice, which would
        // let obtain hand it out twice.
        if (view !in free) free.addLast(view)
    }

    fun detach(view: WebView) {
        (view.parent as? ViewGroup)?.removeView(view)
    }

    /**
     * 去网关取 html，成功后在后台线程调 [onReady]。已缓存或同一段文本仍在请求中时不重复发；
     * 网关失败不进缓存，之后再请求会重试。
     */
    fun request(text: String, onReady: () -> Unit) {
        // The cache lookup and inflight.add run under one lock, so two callers cannot both start a
        // request; add returns false when the text is already pending.
        if (synchronized(cache) { cache.containsKey(text) || !inflight.add(text) }) return
        Thread {
            val html = try {
                val r = PetClient(config).render(text)
                // A failed response, or html that is missing or blank, all become null, so nothing
                // is cached.
                if (r.ok) r.json?.optString("html").orEmpty().ifBlank { null } else null
            } catch (_: Exception) {
                null
            }
            // inflight is cleared even on failure, which lets a later request retry.
            synchronized(cache) {
                inflight.remove(text)
                if (html != null) cache[text] = html
            }
            // This runs on the worker thread and only after a render succeeded, so the callback must
            // post to the UI itself; a failed row stays plain text until the list is rebuilt.
            if (html != null) onReady()
        }.apply { isDaemon = true }.start()
    }

    private fun create(): WebView = WebView(host).apply {
        // Colour 0 is fully transparent, so the card behind the view shows through.
        setBackgroundColor(0)
        settings.apply {
            // 已净化；禁脚本、禁存储、禁文件、禁网络子请求。
            javaScriptEnabled = false
            domStorageEnabled = false
            allowFileAccess = false
            allowContentAccess = false
            blockNetworkLoads = true
            loadWithOverviewMode = false
            useWideViewPort = false
            textZoom = 100
            // https 页面里混入 http 资源：一律不放行。
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
        }
        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false
        overScrollMode = View.OVER_SCROLL_NEVER
        // html 被当 data 加载，所以绝对 http(s) 链接被点后交给系统浏览器打开。
        // 自定义协议（scheme 非 http/https）什么都不做 —— 一律吞掉。
        setOnTouchListener { v, _ ->
            // 不阻止父容器拦截触摸，交给外层滚动。
            v.parent?.requestDisallowInterceptTouchEvent(false)
            // Returning false leaves the touch for the WebView to handle as well.
            false
        }
        webViewClient = object : WebViewClient() {
            // 拦截 http/https：返回 true = 阻止 WebView 自己导航，改走系统浏览器。自定义协议也返 true（不响应）。
            // API < 24 不回调这个重载；下面那个老重载统一处理，合到一起。
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                openHttp(request.url)

            @Deprecated("旧实现只在 API < 24 上走")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
                openHttp(Uri.parse(url))

            // 页面加载完按内容高度设置自身 layoutParams.height。
            override fun onPageFinished(view: WebView, url: String?) {
                // Measures at the exact bubble width with no height limit, so measuredHeight
                // follows the content.
                val w = widthOf()
                view.measure(
                    View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                )
                // Takes the larger of the two heights; if both are 0, the view's current layout
                // params stay unchanged.
                val h = view.measuredHeight.coerceAtLeast(view.contentHeight)
                if (h > 0) {
                    // A view with no params yet gets match-parent width and wrap-content (-1, -2),
                    // and then the fixed height replaces the wrap-content height.
                    view.layoutParams = (view.layoutParams
                        ?: ViewGroup.LayoutParams(-1, -2)).apply { height = h }
                    // 改完 height 立刻 requestLayout。
                    view.requestLayout()
                }
            }
        }
    }

    private fun widthOf(): Int {
        val screen = app.resources.displayMetrics.widthPixels
        // 屏宽减去约 48dp 边距，至少 120px。
        return (screen - (48 * density).toInt()).coerceAtLeast(120)
    }

    private fun openHttp(uri: Uri): Boolean {
        // A URL with no scheme is consumed and nothing opens.
        val scheme = uri.scheme?.lowercase() ?: return true
        if (scheme == "http" || scheme == "https") {
            try { app.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            // 没有可处理的浏览器 → 静默忽略。
            catch (_: ActivityNotFoundException) {}
        }
        // Every URL returns true, so the WebView never navigates away from the loaded bubble.
        return true
    }

    /** 把 html 塞进 WebView。rawHtml 为 null 时退回转义后的原文，仍能读。 */
    fun load(view: WebView, text: String, rawHtml: String?) {
        // Escaping runs before the newline replacement, so the inserted <br> tags are not escaped
        // themselves.
        val body = rawHtml ?: escape(MdPlain.of(text)).replace("\n", "<br>")
        // Base URL and history URL are both null.
        view.loadDataWithBaseURL(null, wrap(body), "text/html", "utf-8", null)
    }

    // 内联样式：暗色卡片内的排版。
    private fun wrap(fragment: String): String = """
<!doctype html><html><head><meta charset="utf-8">
<meta name="viewport" content="width=device-width,initial-scale=1">
<style>
  html,body{margin:0;padding:0;background:transparent;color:#E6EEF4;
    font-family:-apple-system,"Noto Sans CJK SC",sans-serif;font-size:16px;line-height:1.6;
    -webkit-text-size-adjust:100%;word-break:break-word;overflow-wrap:anywhere}
  p{margin:0 0 8px} p:last-child{margin-bottom:0}
  pre{background:#0F1720;border:1px solid #2C3B49;border-radius:10px;padding:10px 12px;
    overflow-x:auto;font-family:ui-monospace,Menlo,monospace;font-size:13px;line-height:1.5;margin:8px 0}
  code{font-family:ui-monospace,Menlo,monospace;font-size:14px}
  :not(pre)>code{background:#0F1720;border-radius:4px;padding:1px 4px}
  table{border-collapse:collapse;display:block;overflow-x:auto;max-width:100%;margin:8px 0}
  th,td{border:1px solid #2C3B49;padding:6px 10px;text-align:left;white-space:nowrap}
  th{background:#22303D}
  a{color:#3FD0C9}
  ul,ol{margin:0 0 8px;padding-left:22px}
  blockquote{margin:8px 0;padding-left:10px;border-left:2px solid #2C3B49;color:#8FA3B3}
  img{max-width:100%}
</style></head><body>$fragment</body></html>
""".trimIndent()

    /**
     * & is replaced first so the &lt; and &gt; produced afterwards are not escaped a second time.
     */
    private fun escape(s: String): String =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    /**
     * 把池上一个 WebView 挂到 [container]（第 1 个子视图已是 WebView 就复用），塞入原文 + 渲染结果。
     * 原文用来做「文本变了才重渲」去重，高度回调见 create 里的 onPageFinished。
     */
    fun attach(container: ViewGroup, text: String, html: String) {
        // A WebView already at child index 1 is reused; otherwise a pooled one is added with
        // match-parent width and wrap-content height.
        val v = (container.getChildAt(1) as? WebView) ?: obtain().also {
            container.addView(it, ViewGroup.LayoutParams(-1, -2))
        }
        // 只有在原文真变了才重渲。
        if (v.tag as? String != text) {
            v.tag = text
            load(v, text, html)
        }
    }

    fun release() {
        // runCatching keeps one failing destroy from stopping the rest of the loop.
        for (v in all) {
            detach(v)
            runCatching { v.destroy() }
        }
        // With both lists cleared, the next obtain builds fresh views; pending workers can still
        // write to the cleared cache when they finish.
        all.clear(); free.clear(); synchronized(cache) { cache.clear(); inflight.clear() }
    }

    companion object {
        // 池里最多几个 WebView。
        private const val MAX_VIEWS = 2
    }
}
