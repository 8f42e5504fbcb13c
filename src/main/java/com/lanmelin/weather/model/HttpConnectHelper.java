package com.lanmelin.weather.model;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import com.lanmelin.providers.Hosts;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Fetches an XML reply over HTTP GET.
 */
public class HttpConnectHelper {

    /**
     * Reads the reply to a GET of the URL as a DOM document. Element names keep their prefix,
     * e.g. "yweather:condition". An HTTP error status throws IOException. The quotes the place
     * query holds go out encoded, as Android's client sends them; a plain Java client would send
     * them raw, which servers refuse.
     */
    public Document getDocumentFromURL(String strURL) throws IOException, ParserConfigurationException, SAXException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(Hosts.url(strURL).replace("\"", "%22")).openConnection();
        try {
            final InputStream input = connection.getInputStream();
            try {
                return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input);
            } finally {
                input.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
