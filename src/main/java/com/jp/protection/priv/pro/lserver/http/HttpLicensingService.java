package com.jp.protection.priv.pro.lserver.http;

import com.sun.net.httpserver.HttpHandler;

/**
 * HTTP handler of licensing service requests from thin clients.
 */
public interface HttpLicensingService extends HttpHandler
{
}
