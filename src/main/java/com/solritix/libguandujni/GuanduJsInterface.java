package com.solritix.libguandujni;

import android.webkit.JavascriptInterface;

import java.nio.charset.StandardCharsets;

/**
 * The page's "interception" object. shouldInterceptRequest can't see a POST body, so the script
 * that enableIntercept adds to each page hands a form's fields, or an ajax request's body, to this
 * interface just before the request leaves, and the client writes it when it makes the request.
 */
public class GuanduJsInterface {

	/**
	 * Added at the start of the head so it wraps submit and XMLHttpRequest before page scripts
	 * run. The submit listener uses the capture phase, and form.submit() is wrapped too because it
	 * fires no submit event. open stores the absolute URL, so it names the request the client
	 * sees.
	 */
	private static final String SCRIPT = "<script>(function () {\n"
			+ "  var bridge = window.interception;\n"
			+ "  if (!bridge) return;\n"
			+ "  function fields(form) {\n"
			+ "    var list = [];\n"
			+ "    for (var i = 0; i < form.elements.length; i++) {\n"
			+ "      var e = form.elements[i];\n"
			+ "      if (!e.name || e.disabled || ((e.type == 'checkbox' || e.type == 'radio') && !e.checked)) continue;\n"
			+ "      list.push({name: e.name, value: e.value});\n"
			+ "    }\n"
			+ "    return JSON.stringify(list);\n"
			+ "  }\n"
			+ "  function handOver(form) { bridge.formSubmit(form.method, form.action, fields(form)); }\n"
			+ "  document.addEventListener('submit', function (event) { handOver(event.target); }, true);\n"
			+ "  var submit = HTMLFormElement.prototype.submit;\n"
			+ "  HTMLFormElement.prototype.submit = function () { handOver(this); return submit.call(this); };\n"
			+ "  var open = XMLHttpRequest.prototype.open;\n"
			+ "  XMLHttpRequest.prototype.open = function (method, url) {\n"
			+ "    this.guanduMethod = method;\n"
			+ "    this.guanduUrl = new URL(url, document.baseURI).href;\n"
			+ "    return open.apply(this, arguments);\n"
			+ "  };\n"
			+ "  var send = XMLHttpRequest.prototype.send;\n"
			+ "  XMLHttpRequest.prototype.send = function (body) {\n"
			+ "    bridge.ajaxSend(this.guanduMethod, this.guanduUrl, body == null ? '' : String(body));\n"
			+ "    return send.apply(this, arguments);\n"
			+ "  };\n"
			+ "})();</script>";

	private final GuanduWebViewClient client;

	public GuanduJsInterface(GuanduWebViewClient client) {
		this.client = client;
	}

	/** The page's text with the script added at the start of its head (or of the page). */
	public static String enableIntercept(byte[] html) {
		// The page is decoded as UTF-8.
		String page = new String(html, StandardCharsets.UTF_8);
		// "$" is escaped because the replacement would read it as a group reference; (?i) also
		// matches <HEAD>, and [^>]* keeps its attributes.
		String withScript = page.replaceFirst("(?i)(<head[^>]*>)", "$1" + SCRIPT.replace("$", "\\$"));
		// No head tag matched, so the script goes before the whole page.
		return withScript.equals(page) ? SCRIPT + page : withScript;
	}

	/** fieldsJson: a JSON array of {name, value}. */
	@JavascriptInterface
	public void formSubmit(String method, String actionUrl, String fieldsJson) {
		// Bridge methods are called on the WebView's own background thread, not the UI thread.
		client.nextMessageIsFormRequest(new FormRequestContents(method, actionUrl, fieldsJson));
	}

	@JavascriptInterface
	public void ajaxSend(String method, String url, String body) {
		client.nextMessageIsAjaxRequest(new AjaxRequestContents(method, url, body));
	}

	public static class FormRequestContents {
		public final String method;
		public final String actionUrl;
		public final String json;

		public FormRequestContents(String method, String actionUrl, String json) {
			this.method = method;
			this.actionUrl = actionUrl;
			this.json = json;
		}
	}

	public static class AjaxRequestContents {
		public final String method;
		public final String url;
		public final String body;

		public AjaxRequestContents(String method, String url, String body) {
			this.method = method;
			this.url = url;
			this.body = body;
		}
	}
}
