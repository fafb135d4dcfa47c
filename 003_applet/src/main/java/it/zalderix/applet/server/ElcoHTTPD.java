package it.zalderix.applet.server;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWebSocketServer;
import fi.iki.elonen.WebSocket;

import it.zalderix.applet.base.CallMethods;
import it.zalderix.applet.elcoApplet;
import it.zalderix.applet.elcoNoApplet;

import java.util.Map;

import org.json.JSONArray;

public class ElcoHTTPD extends NanoWebSocketServer {
	private elcoApplet applet;
	private elcoNoApplet noapplet;

	public ElcoHTTPD(int port, elcoNoApplet noapplet, elcoApplet applet){
		super(port);
		this.noapplet = noapplet;
		this.applet = applet;
	}
	public ElcoHTTPD(String hostname, int port) {
		super(hostname, port);
	}

	@Override
	public NanoHTTPD.Response serve(String uri, NanoHTTPD.Method method, Map<String, String> headers, Map<String, String> parms,
			Map<String, String> files){
		Response ru =null;
		if(parms.isEmpty()){
			ru = super.serve(uri, method, headers, parms, files);
		}else{
			ru = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "text/plain", executeMethods(parms));
		}
		ru.addHeader("Access-Control-Allow-Origin", "*");
		return ru;
	}

	@Override
	protected WebSocket openWebSocket(IHTTPSession session) {
		return new ElcoWebSocket(session, noapplet, applet);
	}

	private String executeMethods(Map<String, String> parms){
		JSONArray ret = null;
		String calls = parms.get("call");
		Object applet = null;
		if(calls!= null) applet = this.applet;
		else {
			calls = parms.get("call_noapplet");
			applet = this.noapplet;
		}
		if(calls != null)
			ret = CallMethods.call(calls, applet);
		else ret = new JSONArray();
		return ret.toString();
	}
}
