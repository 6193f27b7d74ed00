/*
 * After each page load, flushes cookies and injects one script into the page. The script sets a
 * long-lived lm_consent cookie if it is missing, enlarges the Leaflet zoom buttons and moves them
 * to the bottom right, and adapts the site's menu for the app. Certificate errors cancel the load.
 */
package app.threat

import android.net.http.SslError
import android.util.Log
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient

/** JS injection after page load. */
class ScriptInjectingWebViewClient : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        Log.i("LMWEB", "onPageFinished: $url")
        // Writes the cookies held so far to persistent storage.
        CookieManager.getInstance().flush()
        // The consent cookie expires 10*365 days of 864e5 ms ahead. loadSettings runs and the
        // consent element is removed only when the cookie was absent. A new style element is
        // appended on every load. fixZoom retries every 200 ms, with no limit, until a global map
        // with zoomControl exists. fixAppMenu hides setBtn and dlBtn, relabels mtDL to call
        // AndroidApp.openSettings when that bridge exists, and retries every 300 ms until all
        // three elements have been found.
        view.evaluateJavascript(
            "(function(){\n" +
            "    if(document.cookie.indexOf('lm_consent')===-1){\n" +
            "        var d=new Date(); d.setTime(d.getTime()+10*365*864e5);\n" +
            "        document.cookie='lm_consent=yes;expires='+d.toUTCString()+';path=/;SameSite=Lax';\n" +
            "        if(typeof loadSettings==='function') loadSettings();\n" +
            "        var b=document.getElementById('consent');\n" +
            "        if(b) b.remove();\n" +
            "    }\n" +
            "    // Сдвинуть zoom-кнопки и увеличить их размер\n" +
            "    var style = document.createElement('style');\n" +
            "    style.textContent = '.leaflet-control-zoom a{width:44px!important;height:44px!important;line-height:44px!important;font-size:24px!important;border-radius:8px!important}';\n" +
            "    document.head.appendChild(style);\n" +
            "    function fixZoom() {\n" +
            "        if (typeof map !== 'undefined' && map.zoomControl) {\n" +
            "            map.zoomControl.setPosition('bottomright');\n" +
            "        } else {\n" +
            "            setTimeout(fixZoom, 200);\n" +
            "        }\n" +
            "    }\n" +
            "    fixZoom();\n" +
            "    // Веб-меню в приложении: пункт «Скачать» → «⚙ Настройки»\n" +
            "    //   mtDL   — нижнее моб. меню: качать APK не нужно, заменяем на нативные настройки уведомлений\n" +
            "    //   setBtn — настройки каналов в сайдбаре (в приложении не нужна)\n" +
            "    //   dlBtn  — «Приложение»/«Скачать» ссылка в сайдбаре (на APK не качают)\n" +
            "    (function fixAppMenu(){\n" +
            "        var s=document.getElementById('setBtn'); if(s) s.style.display='none';\n" +
            "        var d=document.getElementById('dlBtn'); if(d) d.style.display='none';\n" +
            "        var dl=document.getElementById('mtDL');\n" +
            "        if(dl){\n" +
            "            dl.innerHTML='<span class=\"ic\">\u2699\ufe0f</span>Настройки';\n" +
            "            dl.onclick=function(){\n" +
            "                if(window.AndroidApp && AndroidApp.openSettings) AndroidApp.openSettings();\n" +
            "            };\n" +
            "        }\n" +
            "        // упорно перепрятываем/перепривязываем: сайт может перерисовывать меню динамически\n" +
            "        if(!dl || !s || !d) setTimeout(fixAppMenu, 300);\n" +
            "    })();\n" +
            "})();",
            null
        )
    }

    // Страницу с ошибкой сертификата не загружаем
    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        // No proceed path exists, so any certificate error stops that page from loading at all.
        handler?.cancel()
    }
}
