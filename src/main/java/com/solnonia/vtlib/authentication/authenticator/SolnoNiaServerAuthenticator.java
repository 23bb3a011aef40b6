/*
 * Runs the server login sequence over OkHttp: authenticate first fetches the EULA endpoint and
 * then the login endpoint, both with HTTP Basic credentials and a client identifier header. The
 * login response's Set-Cookie headers are parsed against the request URL and reduced to a
 * SessionTokens holding the JSESSIONID value, the AWSELB value and a string of the other cookie
 * pairs. Both endpoint paths are fixed at construction and passed through okHttpHelper.buildUrl on
 * each call.
 */
package com.solnonia.vtlib.authentication.authenticator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import com.solnonia.vtlib.network.OkHttpHelper;

import okhttp3.Cookie;
import okhttp3.Credentials;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class SolnoNiaServerAuthenticator {
   private final String eulaApi;
   private final String loginApi;
   private final OkHttpHelper okHttpHelper;

   public SolnoNiaServerAuthenticator(OkHttpHelper okHttpHelper, String loginApi, String eulaApi) {
      this.okHttpHelper = okHttpHelper;
      this.loginApi = loginApi;
      this.eulaApi = eulaApi;
   }

   private final String fetchEula(String userServerId, String password) throws IOException {
      // header replaces any earlier Authorization value and addHeader appends the identifier;
      // login builds the same pair of headers.
      Request request = (new Request.Builder()).url(this.okHttpHelper.buildUrl(this.eulaApi, null)).header("Authorization", Credentials.basic(userServerId, password)).addHeader("X-Client-Identifier", OkHttpHelper.MediaTypeFactory.getClientIdentifier()).build();
      ResponseBody body = this.okHttpHelper.execute(request).body();
      String eula;
      // body.string() reads the whole body, and a missing body or a null result both become "".
      if(body != null) {
         eula = body.string();
      } else {
         eula = null;
      }

      if(eula == null) {
         eula = "";
      }

      return eula;
   }

   private final SessionTokens login(String userServerId, String password) {
      Request request = (new Request.Builder()).url(this.okHttpHelper.buildUrl(this.loginApi, null)).header("Authorization", Credentials.basic(userServerId, password)).addHeader("X-Client-Identifier", OkHttpHelper.MediaTypeFactory.getClientIdentifier()).build();
      Response response = this.okHttpHelper.execute(request);
      // Closing first does not affect cookie parsing, because Cookie.parseAll reads only the
      // already-received headers and the body is never used.
      response.close();
      List<Cookie> cookies = Cookie.parseAll(request.url(), response.headers());
      Iterator<Cookie> iterator = cookies.iterator();

      Cookie found;
      // Finds the first cookie named JSESSIONID, ignoring case; found stays null when none
      // matches, and that null becomes the session token.
      while(true) {
         if(iterator.hasNext()) {
            Cookie candidate = iterator.next();
            if(!StringsKt.equals(candidate.name(), "JSESSIONID", true)) {
               continue;
            }

            found = candidate;
            break;
         }

         found = null;
         break;
      }

      Cookie sessionCookie = found;
      iterator = cookies.iterator();

      // Same search for the first AWSELB cookie, reusing found, which is reset to null when the
      // loop runs out.
      while(true) {
         if(iterator.hasNext()) {
            Cookie candidate = iterator.next();
            if(!StringsKt.equals(candidate.name(), "AWSELB", true)) {
               continue;
            }

            found = candidate;
            break;
         }

         found = null;
         break;
      }

      Cookie loadBalancerCookie = found;
      Collection<Cookie> otherCookies = new ArrayList<>();
      iterator = cookies.iterator();

      // Every cookie except JSESSIONID is kept, so an AWSELB cookie appears both as its own token
      // and inside the generic string.
      while(iterator.hasNext()) {
         Cookie cookie = iterator.next();
         if(!StringsKt.equals(cookie.name(), "JSESSIONID", true)) {
            otherCookies.add(cookie);
         }
      }

      Collection<String> cookiePairs = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(otherCookies, 10));
      iterator = otherCookies.iterator();

      while(iterator.hasNext()) {
         Cookie cookie = iterator.next();
         String pair = String.format("%1$s=%2$s", cookie.name(), cookie.value());
         cookiePairs.add(pair);
      }

      // The pairs are joined with "; ", with no prefix or suffix and a limit of -1, so nothing is
      // truncated. For example, JSESSIONID=a, AWSELB=b and X=c give session a, load balancer b and
      // generic "AWSELB=b; X=c"; no cookies give "".
      String genericCookies = CollectionsKt.joinToString(cookiePairs, "; ", "", "", -1, "...", null);
      String sessionToken;
      if(sessionCookie != null) {
         sessionToken = sessionCookie.value();
      } else {
         sessionToken = null;
      }

      String loadBalancerToken;
      if(loadBalancerCookie != null) {
         loadBalancerToken = loadBalancerCookie.value();
      } else {
         loadBalancerToken = null;
      }

      return new SessionTokens(sessionToken, loadBalancerToken, genericCookies);
   }

   // The EULA is requested before logging in; its text is discarded.
   public final SessionTokens authenticate(String userServerId, String password) throws IOException {
      this.fetchEula(userServerId, password);
      return this.login(userServerId, password);
   }
}
