/*
 * Checks for and installs content updates under an install root. check() fetches a trust policy
 * signed by the configured root key from a bootstrap origin, then a channel pointer and a manifest
 * signed by policy release keys from the policy's origins, and compares the manifest's required
 * files with what is on disk. apply() downloads the missing content objects in parallel into a
 * cache, builds each file in staging, swaps the files into place with undo on failure, and records
 * the release. State shared between calls lives in .zero2/state.json: channel, sequences used to
 * reject rollbacks, and a per-file size/mtime/hash cache that lets later checks skip rehashing.
 * The public cancel flag is polled by planning, assembly and download workers.
 */
package com.torbefen.mobil.launcher;

import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Güncelleme istemcisi. Sürüm 1 protokolü. */
public final class Zero2Updater{
/**
 * The machine-readable code drives control flow: check() moves to the next origin only for codes
 * starting with "HTTP", and fetch() retries only HTTP_RETRY and DOWNLOAD_HASH.
 */
public static final class UpdateException extends IOException{public final String code;public UpdateException(String c,String m){super(m);code=c;}}
public static final class Config{
 /**
  * preservePaths holds exact manifest paths that plan() never replaces once such a file exists on
  * disk.
  */
 String platform,channel,launcherVersion,rootKeyId,rootPublicKeyPem;String[] bootstrapOrigins,preservePaths;
 /**
  * connections is clamped to 1..8 worker threads in apply(); allowLoopback and testTlsPin come
  * only from the optional "test" block.
  */
 boolean allowLoopback;String testTlsPin;int connections=4;
 /**
  * Required string fields use getString, so a missing field fails with the JSON library's
  * exception rather than an UpdateException.
  */
 public static Config parse(String js)throws Exception{JSONObject o=new JSONObject(js);Config c=new Config();c.platform=o.getString("platform");c.channel=o.getString("channel");
 c.launcherVersion=o.getString("launcherVersion");c.rootKeyId=o.getString("rootKeyId");c.rootPublicKeyPem=o.getString("rootPublicKeyPem");
 c.bootstrapOrigins=strings(o.getJSONArray("bootstrapOrigins"));c.preservePaths=o.has("preservePaths")?strings(o.getJSONArray("preservePaths")):new String[0];
 c.connections=o.optInt("connections",4);JSONObject t=o.optJSONObject("test");if(t!=null){c.allowLoopback=t.optBoolean("allowLoopback");
 c.testTlsPin=t.optString("tlsPinSha256",null);}
 // This runs before channel validation, so a "test" block with any channel other than "test", even
 // an invalid one, reports CONFIG_TEST_IN_LIVE.
 if(t!=null&&!"test".equals(c.channel))throw new UpdateException("CONFIG_TEST_IN_LIVE","Test ayarları canlı kanalda kullanılamaz.");
 // The "test" channel skips both the channel-name and the origin checks below.
 if(!"test".equals(c.channel)){if(!"live".equals(c.channel)&&!"beta".equals(c.channel))throw new UpdateException("CONFIG_CHANNEL","Geçersiz güncelleme kanalı.");
 for(String s:c.bootstrapOrigins){URI u=new URI(s);String h=u.getHost()==null?"":u.getHost().toLowerCase(Locale.ROOT);
 if(!"https".equals(u.getScheme())||h.isEmpty()||h.equals("localhost")||h.matches("[0-9.]+")||h.contains(":")||h.contains("[")||h.endsWith(".invalid")||h.endsWith(".local")||h.endsWith(".test"))throw new UpdateException("CONFIG_ORIGIN","Canlı kanalda geçersiz güncelleme adresi.");}}
 return c;}
 private static String[] strings(JSONArray a)throws Exception{String[] r=new String[a.length()];for(int i=0;i<r.length;i++)r[i]=a.getString(i);return r;}
}
public static final class Check{
 /**
  * files holds every manifest entry; needed and neededBytes are filled by plan(); policy is kept
  * so apply() can read minimumFreeBytes.
  */
 public String version,manifestId,origin;public long sequence,neededBytes;public List<FileEntry>files=new ArrayList<>(),needed=new ArrayList<>();Policy policy;
 /**
  * Only required entries count, matching plan(), which skips optional files. For example, required
  * 10 and 20 plus optional 5 gives 30.
  */
 public long totalBytes(){long s=0;for(FileEntry f:files)if(f.required)s+=f.size;return s;}
}
/**
 * testFreeBytes replaces the real usable space when it is 0 or more. testFailAfterCommit makes
 * apply() fail once more files than that value have been moved, so 0 fails right after the first
 * placement.
 */
public interface Listener{void onProgress(String stage,long current,long total,double speed);}    public final AtomicBoolean cancel=new AtomicBoolean();public long testFreeBytes=-1;public int testFailAfterCommit=-1;
 /**
  * ssl stays null unless a TLS pin is configured, and open() then uses the platform's default
  * socket factory.
  */
 private final Config cfg;private final File root,meta;private final SSLSocketFactory ssl;
 /**
  * The root is canonicalized so that target() can compare canonical paths by prefix. With a pin
  * set, a server is accepted only when the lowercase hex SHA-256 of its leaf certificate's
  * encoding equals the pin, and an empty chain is rejected.
  */
 public Zero2Updater(Config c,File root)throws Exception{cfg=c;this.root=root.getCanonicalFile();meta=new File(this.root,".zero2");if(c.testTlsPin!=null&&!c.testTlsPin.isEmpty()){String pin=c.testTlsPin.toLowerCase(Locale.ROOT);X509TrustManager tm=new X509TrustManager(){public void checkClientTrusted(X509Certificate[]x,String a)throws CertificateException{throw new CertificateException();}public void checkServerTrusted(X509Certificate[]x,String a)throws CertificateException{try{if(x.length==0||!hex(MessageDigest.getInstance("SHA-256").digest(x[0].getEncoded())).equals(pin))throw new CertificateException("pin");}catch(NoSuchAlgorithmException e){throw new CertificateException(e);}}public X509Certificate[]getAcceptedIssuers(){return new X509Certificate[0];}};
 // The TLS context carries only the pinning trust manager; null key managers and random source
 // leave the provider defaults in place.
 SSLContext ctx=SSLContext.getInstance("TLS");ctx.init(null,new TrustManager[]{tm},null);ssl=ctx.getSocketFactory();}else ssl=null;}
 /**
  * Each byte becomes two lowercase hex digits, so a 32-byte SHA-256 digest yields the 64
  * characters that isSha() expects.
  */
 static String hex(byte[]b){StringBuilder s=new StringBuilder();for(byte x:b)s.append(String.format(Locale.ROOT,"%02x",x));return s.toString();}
 /**
  * Uppercase hex is rejected, so hashes must be written exactly as hex() produces them to compare
  * equal.
  */
 static boolean isSha(String s){return s!=null&&s.matches("^[a-f0-9]{64}$");}
 static String sha256(byte[]b)throws Exception{return hex(MessageDigest.getInstance("SHA-256").digest(b));}
 static String sha256(File f)throws Exception{MessageDigest d=MessageDigest.getInstance("SHA-256");try(InputStream in=new BufferedInputStream(new FileInputStream(f),1<<20)){byte[]b=new byte[1<<20];int n;while((n=in.read(b))>0)d.update(b,0,n);}return hex(d.digest());}
 static UpdateException updateError(String c,String m){return new UpdateException(c,m);}
 private HttpsURLConnection open(String url,long offset)throws IOException{URL u=new URL(url);if(!"https".equals(u.getProtocol()))throw updateError("HTTP","HTTPS zorunlu.");HttpsURLConnection h=(HttpsURLConnection)u.openConnection();if(ssl!=null)h.setSSLSocketFactory(ssl);h.setInstanceFollowRedirects(false);h.setConnectTimeout(15000);h.setReadTimeout(30000);h.setRequestProperty("Accept-Encoding","identity");h.setRequestProperty("User-Agent","ZERO2-Launcher/"+cfg.launcherVersion);if(offset>0)h.setRequestProperty("Range","bytes="+offset+"-");return h;}
 /**
  * Only status 200 is accepted, and redirects surface here as non-200 codes because open()
  * disables following them. The size limit is checked while reading: with max 8192, a body of 8193
  * bytes fails. Both error codes start with "HTTP", so check() tries the next origin.
  */
 private byte[]getSmall(String origin,String rel,int max)throws IOException{HttpsURLConnection h=open(origin+"/"+rel,0);try{if(h.getResponseCode()!=200)throw updateError("HTTP","Sunucu "+h.getResponseCode()+" döndürdü: "+rel);ByteArrayOutputStream o=new ByteArrayOutputStream();byte[]b=new byte[16384];try(InputStream in=h.getInputStream()){int n;while((n=in.read(b))>0){o.write(b,0,n);if(o.size()>max)throw updateError("HTTP_SIZE","Yanıt çok büyük.");}}return o.toByteArray();}finally{h.disconnect();}}
 /**
  * The decoder reports malformed UTF-8 instead of replacing it. After parsing one value, the input
  * must be byte-identical to its canonical re-serialization, which rejects whitespace, unsorted
  * keys, other escapes and trailing data. For example, {"b":1,"a":2} fails because the canonical
  * form is {"a":2,"b":1}. A repeated key cannot pass either, because the rebuilt object writes
  * each key once.
  */
 static Object parseCanonical(byte[]raw,int max)throws UpdateException{if(raw.length==0||raw.length>max)throw updateError("JSON_SIZE","İmzalı JSON boyutu geçersiz.");String s;try{s=StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(raw)).toString();}catch(Exception e){throw updateError("JSON_UTF8","Geçersiz UTF-8.");}if(s.startsWith("\uFEFF"))throw updateError("JSON_BOM","BOM kabul edilmez.");Object v;try{v=new JSONTokener(s).nextValue();}catch(Exception e){throw updateError("JSON_PARSE","Bozuk JSON (yinelenen anahtar dahil).");}if(!Arrays.equals(canonical(v).getBytes(StandardCharsets.UTF_8),raw))throw updateError("JSON_CANONICAL","İmzalı JSON kanonik değil.");return v;}
 static String canonical(Object v)throws UpdateException{StringBuilder s=new StringBuilder();write(s,v);return s.toString();}
 /**
  * Integers are limited to magnitude 2^53−1, so 9007199254740992 is rejected, and any non-integer
  * number fails. Object keys are sorted by String natural order, which is UTF-16 code-unit order.
  */
 private static void write(StringBuilder o,Object v)throws UpdateException{if(v==null||v==JSONObject.NULL)o.append("null");else if(v instanceof Boolean)o.append(v.toString());else if(v instanceof Integer||v instanceof Long){long n=((Number)v).longValue();if(Math.abs(n)>(1L<<53)-1)throw updateError("JSON_NUMBER","Güvensiz tamsayı.");o.append(n);}else if(v instanceof Number)throw updateError("JSON_NUMBER","Yalnız tamsayıya izin verilir.");else if(v instanceof String)str(o,(String)v);else if(v instanceof JSONArray){JSONArray a=(JSONArray)v;o.append('[');for(int i=0;i<a.length();i++){if(i>0)o.append(',');write(o,a.opt(i));}o.append(']');}else if(v instanceof JSONObject){JSONObject ob=(JSONObject)v;List<String>ks=new ArrayList<>();for(Iterator<String> i=ob.keys();i.hasNext();)ks.add(i.next());Collections.sort(ks);o.append('{');boolean first=true;for(String k:ks){if(!first)o.append(',');first=false;str(o,k);o.append(':');write(o,ob.opt(k));}o.append('}');} else throw updateError("JSON_TYPE","Desteklenmeyen JSON değeri.");}
 private static void str(StringBuilder o,String s){o.append('"');for(int i=0;i<s.length();i++){char c=s.charAt(i);switch(c){case'"':o.append("\\\"");break;case'\\':o.append("\\\\");break;case'\b':o.append("\\b");break;case'\f':o.append("\\f");break;case'\n':o.append("\\n");break;case'\r':o.append("\\r");break;case'\t':o.append("\\t");break;default:if(c<0x20)o.append(String.format(Locale.ROOT,"\\u%04x",(int)c));else o.append(c);}}o.append('"');}
 /**
  * Every required key must be present, and any key in neither list fails. The caller's code
  * selects the error reported.
  */
 private static void keys(JSONObject o,String code,String[] required,String...optional)throws UpdateException{for(String k:required)if(!o.has(k))throw updateError(code,"Eksik alan: "+k);for(Iterator<String> i=o.keys();i.hasNext();){String k=i.next();if(!Arrays.asList(required).contains(k)&&!Arrays.asList(optional).contains(k))throw updateError(code,"Bilinmeyen alan: "+k);}}
 /**
  * Only values parsed as Integer or Long pass, so a quoted "1" is rejected.
  */
 private static long longField(JSONObject o,String k,String code)throws UpdateException{Object v=o.opt(k);if(!(v instanceof Integer||v instanceof Long))throw updateError(code,k+" tamsayı olmalı.");return ((Number)v).longValue();}
 private static String stringField(JSONObject o,String k,String code)throws UpdateException{Object v=o.opt(k);if(!(v instanceof String))throw updateError(code,k+" metin olmalı.");return (String)v;}
 /**
  * The pattern demands the exact UTC form with a trailing Z and at most three fraction digits.
  * Only the first 19 characters are parsed, so the fraction is dropped and the result is in
  * milliseconds.
  */
 private static long date(String s)throws UpdateException{if(!s.matches("^\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d(?:\\.\\d{1,3})?Z$"))throw updateError("POLICY_DATE","Tarih geçersiz.");try{SimpleDateFormat f=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",Locale.ROOT);f.setTimeZone(TimeZone.getTimeZone("UTC"));return f.parse(s.substring(0,19)).getTime();}catch(Exception e){throw updateError("POLICY_DATE","Tarih geçersiz.");}}
 /**
  * The envelope must itself be canonical JSON of at most 8192 bytes with exactly these three keys.
  * The decoded signature must be 256 to 1024 bytes. PEM armour lines and whitespace are stripped,
  * and the rest is read as an X.509 public key. Verification uses PSS with SHA-256, MGF1-SHA256
  * and a 32-byte salt over the raw document bytes. Other exceptions, including bad Base64,
  * collapse into SIGNATURE_VERIFY, while UpdateExceptions keep their own code.
  */
 static void verify(byte[]raw,byte[]env,String id,String pub)throws UpdateException{JSONObject o=(JSONObject)parseCanonical(env,8192);keys(o,"SIGNATURE_ENVELOPE",new String[]{"algorithm","keyId","signature"});if(!"RSA-PSS-SHA256".equals(o.optString("algorithm")))throw updateError("SIGNATURE_ALGORITHM","Desteklenmeyen imza algoritması.");if(!id.equals(o.optString("keyId")))throw updateError("SIGNATURE_KEY","İmza beklenen anahtarla eşleşmiyor.");try{byte[]s=Base64.decode(o.getString("signature"),Base64.NO_WRAP);if(s.length<256||s.length>1024)throw updateError("SIGNATURE_BYTES","İmza uzunluğu geçersiz.");String clean=pub.replaceAll("-----[A-Z ]+-----","").replaceAll("\\s","");KeyFactory kf=KeyFactory.getInstance("RSA");PublicKey key=kf.generatePublic(new X509EncodedKeySpec(Base64.decode(clean,Base64.DEFAULT)));Signature sig=Signature.getInstance("SHA256withRSA/PSS");sig.setParameter(new PSSParameterSpec("SHA-256","MGF1",MGF1ParameterSpec.SHA256,32,1));sig.initVerify(key);sig.update(raw);if(!sig.verify(s))throw updateError("SIGNATURE_VERIFY","İmza doğrulanamadı.");}catch(UpdateException e){throw e;}catch(Exception e){throw updateError("SIGNATURE_VERIFY","İmza doğrulanamadı.");}}
 /**
  * The key id is read before the signature is checked, only to choose a policy key; verify() then
  * requires the envelope to name that same id.
  */
 private static String envKeyId(byte[]raw)throws UpdateException{return ((JSONObject)parseCanonical(raw,8192)).optString("keyId");}
 /**
  * Roles are stored comma-wrapped, so "manifest" does not match a role such as "manifest-old". The
  * key must satisfy notBefore <= now < notAfter.
  */
 private static String[]releaseKey(Policy p,String id,String role,long now)throws UpdateException{String[]k=p.keys.get(id);long[]t=p.keyTimes.get(id);if(k==null||!k[1].contains(","+role+","))throw updateError("RELEASE_KEY","İmzalayan anahtar yetkili değil.");if(t[0]>now||t[1]<=now)throw updateError("RELEASE_KEY_EXPIRED","İmzalayan anahtarın süresi geçersiz.");return k;}
 private void validateOrigin(String o)throws UpdateException{URL u;try{u=new URL(o);}catch(Exception e){throw updateError("POLICY_ORIGIN","Kaynak adresi geçersiz.");}if(!"https".equals(u.getProtocol())||u.getUserInfo()!=null||!u.getPath().isEmpty()||o.endsWith("/"))throw updateError("POLICY_ORIGIN","Kaynak yolsuz HTTPS olmalı.");String host=u.getHost().toLowerCase(Locale.ROOT);boolean loop=host.equals("localhost")||host.equals("127.0.0.1");if(loop&&!cfg.allowLoopback)throw updateError("POLICY_ORIGIN","Yerel adres yalnız testte.");if(!loop&&(host.startsWith("10.")||host.startsWith("192.168.")||host.endsWith(".local")))throw updateError("POLICY_ORIGIN","Özel ağ adresi yasak.");}
 /**
  * A missing or unreadable state file yields an empty object, so stored sequences default to 0 and
  * nothing is treated as cached.
  */
 private File stateFile(){return new File(meta,"state.json");}private JSONObject state(){try{return new JSONObject(new String(readAll(stateFile()),StandardCharsets.UTF_8));}catch(Exception e){return new JSONObject();}}
 /**
  * The state is written to a temporary file and synced before the rename, so state.json is
  * replaced whole rather than left half-written. A failed rename raises STATE.
  */
 private void saveState(JSONObject o)throws IOException{meta.mkdirs();File tmp=new File(meta,"state.json.tmp");try(FileOutputStream f=new FileOutputStream(tmp)){f.write(o.toString().getBytes(StandardCharsets.UTF_8));f.getFD().sync();}if(!tmp.renameTo(stateFile()))throw updateError("STATE","Durum kaydedilemedi.");}
 static byte[]readAll(File f)throws IOException{try(FileInputStream in=new FileInputStream(f)){ByteArrayOutputStream o=new ByteArrayOutputStream();byte[]b=new byte[8192];int n;while((n=in.read(b))>0)o.write(b,0,n);return o.toByteArray();}}
 /**
  * Returns null both when no version is stored and when it is stored as empty.
  */
 public String installedVersion(){String v=state().optString("version","");return v.isEmpty()?null:v;}
 /**
  * Canonicalization resolves ".." and links before the prefix test, and requiring the separator
  * rejects both the root itself and a sibling such as "root2".
  */
 private File target(String p)throws IOException{File f=new File(root,p).getCanonicalFile();if(!f.getPath().startsWith(root.getPath()+File.separator))throw updateError("TARGET_PATH","Hedef yol kurulum klasörünün dışında.");return f;}
 /**
  * Paths must be relative, use only '/', stay within 240 characters and avoid control and reserved
  * characters. Each segment must be non-empty, not "." or "..", at most 120 characters and not end
  * in a dot or space. split with -1 keeps empty segments, so "a/" and "a//b" fail. A first segment
  * of .zero2 in any case is refused to protect the metadata folder.
  */
 static boolean safePath(String p){if(p.isEmpty()||p.length()>240||p.startsWith("/")||p.contains("\\")||p.matches(".*[\\x00-\\x1f\\x7f:<>\"|?*].*"))return false;for(String part:p.split("/",-1))if(part.isEmpty()||part.equals(".")||part.equals("..")||part.length()>120||part.endsWith(".")||part.endsWith(" "))return false;return !p.split("/")[0].equalsIgnoreCase(".zero2");}
 /**
  * now is taken once, so all policy, key and expiry checks in one run use the same instant.
  */
 public Check check(boolean full,Listener listener)throws Exception{JSONObject st=state();long now=System.currentTimeMillis();IOException last=null;
 // Switching channels clears the stored release sequence so the new channel's pointer is not
 // compared with the old one; policySequence is kept.
 if(!cfg.channel.equals(st.optString("channel",""))){st.remove("sequence");st.remove("manifestId");st.put("channel",cfg.channel);}
 // HTTP hataları sonraki kaynağa geçer; diğer güncelleme hataları denetimi durdurur.
 for(String bootstrap:cfg.bootstrapOrigins){try{validateOrigin(bootstrap);byte[]pb=getSmall(bootstrap,"trust/policy.json",65536);verify(pb,getSmall(bootstrap,"trust/policy.sig",8192),cfg.rootKeyId,cfg.rootPublicKeyPem);JSONObject po=(JSONObject)parseCanonical(pb,65536);Policy p=policy(po,st.optLong("policySequence",0),now);
 // Both the pointer and its signature are fetched from the same origin, and the signing key must
 // hold the "channel-pointer" role. The pointer must have exactly these six keys.
 for(String m:p.origins){try{String rel="channels/"+cfg.platform+"/"+cfg.channel+"/pointer";byte[]pp=getSmall(m,rel+".json",16384);byte[]ps=getSmall(m,rel+".sig",8192);String[]pk=releaseKey(p,envKeyId(ps),"channel-pointer",now);verify(pp,ps,pk[0],pk[2]);JSONObject pointer=(JSONObject)parseCanonical(pp,16384);keys(pointer,"POINTER_FIELDS",new String[]{"protocolVersion","platform","channel","sequence","version","manifestContentId"});
 // The pointer is accepted only if it is protocol 1 for this platform and channel, with a sequence
 // of at least 1 and a 64-hex manifest id.
 long seq=longField(pointer,"sequence","POINTER_FIELDS");String id=stringField(pointer,"manifestContentId","POINTER_FIELDS");if(longField(pointer,"protocolVersion","POINTER_FIELDS")!=1||!cfg.platform.equals(pointer.optString("platform"))||!cfg.channel.equals(pointer.optString("channel"))||seq<1||!isSha(id))throw updateError("POINTER_FIELDS","Kanal işaretçisi geçersiz.");
 // An equal sequence passes, so the same release can be checked again. Because ROLLBACK does not
 // start with "HTTP", a lower sequence aborts the whole check instead of trying another origin.
 if(seq<st.optLong("sequence",0))throw updateError("POINTER_ROLLBACK","Eski sürüme dönüş reddedildi.");
 // The manifest is content-addressed by its hash under a two-character prefix folder, for example
 // id "ab12…" gives objects/sha256/ab/ab12…. It is limited to 16 MiB, signed by a key with the
 // "manifest" role, and must hash to the pointer's id.
 byte[]mb=getSmall(m,"objects/sha256/"+id.substring(0,2)+"/"+id,16*1024*1024);byte[]ms=getSmall(m,"manifests/"+id+".sig",8192);String[]mk=releaseKey(p,envKeyId(ms),"manifest",now);verify(mb,ms,mk[0],mk[2]);if(!sha256(mb).equals(id))throw updateError("MANIFEST_POINTER","Manifest işaretçiyle eşleşmiyor.");
 // The raised policy sequence is saved before planning, so later runs reject older policies even
 // if planning fails. plan() then saves the state again with the file cache.
 JSONObject man=(JSONObject)parseCanonical(mb,16*1024*1024);Check c=manifest(man,p,seq,st);c.manifestId=id;c.origin=m;c.policy=p;st.put("policySequence",Math.max(st.optLong("policySequence",0),p.sequence));saveState(st);plan(c,st,full,listener);return c;
 }catch(UpdateException e){last=e;if(!e.code.startsWith("HTTP"))throw e;}catch(IOException e){if(e instanceof InterruptedIOException&&!(e instanceof SocketTimeoutException))throw e;last=e;}}
 }catch(UpdateException e){last=e;if(!e.code.startsWith("HTTP"))throw e;}catch(IOException e){if(e instanceof InterruptedIOException&&!(e instanceof SocketTimeoutException))throw e;last=e;}}
 // Reached when every origin failed with HTTP-coded or I/O errors; interruptions other than
 // timeouts are rethrown by the catch blocks. With no bootstrap origins, last is null and no
 // detail is appended.
 throw updateError("OFFLINE","Güncelleme sunucusuna ulaşılamadı."+(last==null?"":" ("+last.getMessage()+")"));}
 /**
  * The policy's sequence may equal but not fall below the stored one, and expiresAt must be later
  * than now. Each release key needs exactly six fields; a repeated keyId overwrites the earlier
  * map entry. Every origin passes validateOrigin() before use. maxChunkBytes must be 1 to 4 MiB
  * and maxFiles at least 1.
  */
 private Policy policy(JSONObject o,long previous,long now)throws Exception{keys(o,"POLICY_FORMAT",new String[]{"protocolVersion","sequence","expiresAt","releaseKeys","origins","limits"});Policy p=new Policy();p.sequence=longField(o,"sequence","POLICY_FORMAT");if(longField(o,"protocolVersion","POLICY_FORMAT")!=1||p.sequence<1)throw updateError("POLICY_FORMAT","Politika geçersiz.");if(p.sequence<previous)throw updateError("POLICY_ROLLBACK","Politika geri alma reddedildi.");if(date(stringField(o,"expiresAt","POLICY_DATE"))<=now)throw updateError("POLICY_EXPIRED","Güven politikasının süresi dolmuş.");JSONArray ks=o.getJSONArray("releaseKeys");for(int i=0;i<ks.length();i++){JSONObject k=ks.getJSONObject(i);keys(k,"POLICY_KEYS",new String[]{"keyId","algorithm","publicKeyPem","notBefore","notAfter","roles"});if(!"RSA-PSS-SHA256".equals(k.optString("algorithm")))throw updateError("POLICY_KEYS","Anahtar algoritması geçersiz.");StringBuilder r=new StringBuilder(",");JSONArray roles=k.getJSONArray("roles");for(int j=0;j<roles.length();j++)r.append(roles.getString(j)).append(',');p.keys.put(k.getString("keyId"),new String[]{k.getString("keyId"),r.toString(),k.getString("publicKeyPem")});p.keyTimes.put(k.getString("keyId"),new long[]{date(k.getString("notBefore")),date(k.getString("notAfter"))});}JSONArray os=o.getJSONArray("origins");for(int i=0;i<os.length();i++){validateOrigin(os.getString(i));p.origins.add(os.getString(i));}JSONObject l=o.getJSONObject("limits");keys(l,"POLICY_LIMITS",new String[]{"maxFiles","maxFileBytes","maxTotalBytes","maxChunkBytes","minimumFreeBytes"});p.maxFiles=(int)longField(l,"maxFiles","POLICY_LIMITS");p.maxFileBytes=longField(l,"maxFileBytes","POLICY_LIMITS");p.maxTotalBytes=longField(l,"maxTotalBytes","POLICY_LIMITS");p.maxChunk=(int)longField(l,"maxChunkBytes","POLICY_LIMITS");p.minFree=longField(l,"minimumFreeBytes","POLICY_LIMITS");if(p.maxChunk<1||p.maxChunk>4*1024*1024||p.maxFiles<1)throw updateError("POLICY_LIMITS","Politika sınırları geçersiz.");return p;}
 /**
  * The manifest sequence must equal the pointer's. Paths collide case-insensitively, so "Data/a"
  * and "data/A" conflict. The running total is checked after each file. Chunks must tile the file
  * from offset 0, each 1..maxChunk bytes with contentId equal to sha: size 10 as (0,4),(4,6)
  * passes, while (0,4),(5,5) fails. A file without chunks must have contentId equal to sha and fit
  * in one chunk.
  */
 private Check manifest(JSONObject o,Policy p,long sequence,JSONObject st)throws Exception{keys(o,"MANIFEST_FIELDS",new String[]{"protocolVersion","platform","channel","version","sequence","minimumLauncherVersion","files","notes"},"rollbackOf","publishedAt");if(longField(o,"protocolVersion","MANIFEST_TARGET")!=1||!cfg.platform.equals(o.optString("platform"))||!cfg.channel.equals(o.optString("channel")))throw updateError("MANIFEST_TARGET","Manifest bu istemci için değil.");Check c=new Check();c.version=stringField(o,"version","MANIFEST_VERSION");c.sequence=longField(o,"sequence","MANIFEST_SEQUENCE");if(c.sequence!=sequence||c.sequence<st.optLong("sequence",0))throw updateError("MANIFEST_SEQUENCE","Manifest sırası geçersiz.");if(cmpVer(cfg.launcherVersion,stringField(o,"minimumLauncherVersion","MANIFEST_VERSION"))<0)throw updateError("LAUNCHER_TOO_OLD","Bu sürüm için uygulamanın (APK) güncellenmesi gerekiyor.");JSONArray files=o.getJSONArray("files");Set<String>seen=new HashSet<>();if(files.length()<1||files.length()>p.maxFiles)throw updateError("MANIFEST_FILES","Dosya sayısı sınır dışında.");long total=0;for(int i=0;i<files.length();i++){JSONObject f=files.getJSONObject(i);keys(f,"MANIFEST_FILE",new String[]{"path","size","sha256","required","source"},"chunks");FileEntry e=new FileEntry();e.path=stringField(f,"path","MANIFEST_PATH");e.size=longField(f,"size","MANIFEST_SIZE");e.sha=stringField(f,"sha256","MANIFEST_FILE");e.required=f.getBoolean("required");JSONObject src=f.getJSONObject("source");keys(src,"MANIFEST_SOURCE",new String[]{"contentId"});e.contentId=stringField(src,"contentId","MANIFEST_SOURCE");if(!safePath(e.path))throw updateError("MANIFEST_PATH","Güvensiz dosya yolu: "+e.path);if(!seen.add(e.path.toLowerCase(Locale.ROOT)))throw updateError("MANIFEST_PATH_COLLISION","Yinelenen yol.");if(e.size<0||e.size>p.maxFileBytes||!isSha(e.sha)||!isSha(e.contentId))throw updateError("MANIFEST_FILE","Dosya kaydı geçersiz.");total+=e.size;if(total>p.maxTotalBytes)throw updateError("MANIFEST_TOTAL_SIZE","Toplam boyut sınırı aşıldı.");if(f.has("chunks")){JSONArray ch=f.getJSONArray("chunks");e.chunks=new ArrayList<>();long offset=0;for(int j=0;j<ch.length();j++){JSONObject part=ch.getJSONObject(j);keys(part,"MANIFEST_CHUNK",new String[]{"offset","size","sha256","contentId"});long off=longField(part,"offset","MANIFEST_CHUNKS");long size=longField(part,"size","MANIFEST_CHUNKS");String sha=stringField(part,"sha256","MANIFEST_CHUNKS");if(off!=offset||size<1||size>p.maxChunk||!isSha(sha)||!sha.equals(part.optString("contentId")))throw updateError("MANIFEST_CHUNKS","Parçalar geçersiz.");e.chunks.add(new Chunk(off,(int)size,sha));offset+=size;}if(e.chunks.isEmpty()||offset!=e.size)throw updateError("MANIFEST_CHUNKS","Parçalar dosyayı kapsamıyor.");}else if(!e.contentId.equals(e.sha)||e.size>p.maxChunk)throw updateError("MANIFEST_SOURCE","Parçasız dosya kaydı geçersiz.");c.files.add(e);}return c;}
 /**
  * Only the first three numeric parts are compared, so "1.2.10" is newer than "1.2.9" and
  * "1.2.3-beta" equals "1.2.3". Fewer than three parts or a non-numeric part throws.
  */
 static int cmpVer(String a,String b){String[]x=a.split("[.+-]"),y=b.split("[.+-]");for(int i=0;i<3;i++){long av=Long.parseLong(x[i]),bv=Long.parseLong(y[i]);if(av!=bv)return av<bv?-1:1;}return 0;}
 /**
  * An existing preserved file counts as done and is never queued. A size match is trusted from the
  * cache entry (size, mtime, sha) unless full is set; otherwise the file is rehashed and a match
  * refreshes the cache. A mismatch queues the file and drops its cache entry. Progress is reported
  * only in full mode.
  */
 private void plan(Check c,JSONObject st,boolean full,Listener listener)throws Exception{JSONObject cache=st.optJSONObject("files");if(cache==null)cache=new JSONObject();long total=c.totalBytes();long done=0;List<String>preserve=Arrays.asList(cfg.preservePaths);for(FileEntry f:c.files){if(!f.required)continue;if(cancel.get())throw new InterruptedIOException();File x=target(f.path);if(x.isFile()&&preserve.contains(f.path)){done+=f.size;continue;}boolean ok=x.isFile()&&x.length()==f.size;if(ok){JSONObject k=cache.optJSONObject(f.path);ok=!full&&k!=null&&k.optLong("size")==f.size&&k.optLong("mtime")==x.lastModified()&&f.sha.equals(k.optString("sha"));if(!ok){ok=sha256(x).equals(f.sha);if(ok)cache.put(f.path,new JSONObject().put("size",f.size).put("mtime",x.lastModified()).put("sha",f.sha));}}done+=f.size;if(listener!=null&&full)listener.onProgress("verify",done,total,0);if(!ok){c.needed.add(f);c.neededBytes+=f.size;cache.remove(f.path);}}st.put("files",cache);saveState(st);}
 /**
  * Space needed is twice neededBytes plus minFree, so 100 MB needed with 50 MB minFree requires
  * 250 MB. Chunks are deduplicated by hash and fetched in parallel; the first failure found in
  * submission order stops the pool and rethrows its cause. Each file is built in staging, synced
  * and verified. placed[i] pairs with needed[i], which the undo relies on. Moves displace old
  * targets into a rollback folder and are reversed newest-first on any error. The download cache
  * is deleted only on success, so a failed run keeps fetched chunks; staging is always removed.
  */
 public void apply(Check c,Listener listener)throws Exception{File cache=new File(meta,"cache");cache.mkdirs();long free=testFreeBytes<0?root.getUsableSpace():testFreeBytes;long need=c.neededBytes*2+c.policy.minFree;if(free<need)throw updateError("DISK_SPACE","Yetersiz depolama alanı: gereken "+fmt(need)+", boş "+fmt(free)+".");LinkedHashMap<String,Chunk>parts=new LinkedHashMap<>();for(FileEntry f:c.needed)for(Chunk p:f.components())parts.put(p.sha,p);long totalParts=0;for(Chunk x:parts.values())totalParts+=x.size;long expected=totalParts;AtomicLong done=new AtomicLong();Speed speed=new Speed();ExecutorService pool=Executors.newFixedThreadPool(Math.max(1,Math.min(8,cfg.connections)));List<Future<?>>futures=new ArrayList<>();for(Chunk part:parts.values())futures.add(pool.submit(()->{fetch(c.origin,part.sha,part.size,cache,delta->{long d=done.addAndGet(delta);speed.add(delta);if(listener!=null)listener.onProgress("download",d,expected,speed.rate());});return null;}));pool.shutdown();try{for(Future<?>f:futures)f.get();}catch(ExecutionException e){pool.shutdownNow();pool.awaitTermination(1,TimeUnit.MINUTES);Throwable t=e.getCause();if(t instanceof Exception)throw (Exception)t;throw e;}if(cancel.get())throw new InterruptedIOException();String tx=UUID.randomUUID().toString().replace("-","");File staging=new File(meta,"staging/"+tx),rollback=new File(meta,"rollback/"+tx);List<File[]>placed=new ArrayList<>();try{long built=0;for(FileEntry f:c.needed){if(cancel.get())throw new InterruptedIOException();File file=new File(staging,f.path);file.getParentFile().mkdirs();try(FileOutputStream out=new FileOutputStream(file)){byte[]b=new byte[1<<20];for(Chunk p:f.components())try(FileInputStream in=new FileInputStream(new File(cache,p.sha.substring(0,2)+"/"+p.sha))){int n;while((n=in.read(b))>0)out.write(b,0,n);}out.getFD().sync();}if(file.length()!=f.size||!sha256(file).equals(f.sha))throw updateError("UPDATE_FILE_HASH","Dosya doğrulanamadı: "+f.path);placed.add(new File[]{file,target(f.path)});built+=f.size;if(listener!=null)listener.onProgress("assemble",built,c.neededBytes,0);}List<File[]>moved=new ArrayList<>();try{for(int i=0;i<placed.size();i++){File from=placed.get(i)[0],to=placed.get(i)[1];to.getParentFile().mkdirs();File old=new File(rollback,c.needed.get(i).path);boolean had=to.exists();if(had){old.getParentFile().mkdirs();if(!to.renameTo(old))throw updateError("APPLY","Eski dosya taşınamadı: "+to);}moved.add(new File[]{to,had?old:null});if(!from.renameTo(to))throw updateError("APPLY","Dosya yerleştirilemedi: "+to);if(testFailAfterCommit>=0&&moved.size()>testFailAfterCommit)throw updateError("TEST_FAULT","Test: yerleştirme sırasında yapay hata.");}}catch(Exception e){for(int i=moved.size()-1;i>=0;i--){File to=moved.get(i)[0],old=moved.get(i)[1];to.delete();if(old!=null)old.renameTo(to);}throw e;}JSONObject st=state();JSONObject files=st.optJSONObject("files");if(files==null)files=new JSONObject();for(FileEntry f:c.needed){File target=target(f.path);files.put(f.path,new JSONObject().put("size",f.size).put("mtime",target.lastModified()).put("sha",f.sha));}st.put("files",files);st.put("channel",cfg.channel);st.put("sequence",c.sequence);st.put("manifestId",c.manifestId);st.put("version",c.version);saveState(st);del(rollback);del(cache);}finally{del(staging);}}
 /**
  * Records the release fields without checking or changing files or the file cache.
  */
 public void markCurrent(Check c)throws Exception{JSONObject st=state();st.put("channel",cfg.channel);st.put("sequence",c.sequence);st.put("manifestId",c.manifestId);st.put("version",c.version);saveState(st);}
 /**
  * Receives signed byte deltas; fetch() passes negative values when it discards data already
  * counted.
  */
 interface Bytes{void add(long n);}
 /**
  * Partial downloads resume from the .part file through a Range header. A 200 reply to a ranged
  * request carries the whole body, so the partial data and its progress are discarded and the
  * download restarts at zero. The chunk is tried up to four times, with pauses of 400, 800 and
  * 1600 ms. Only HTTP_RETRY, DOWNLOAD_HASH and I/O errors, timeouts included, are retried; a pause
  * is not.
  */
 private void fetch(String origin,String sha,int size,File cache,Bytes counter)throws Exception{File cached=new File(cache,sha.substring(0,2)+"/"+sha);cached.getParentFile().mkdirs();if(cached.isFile()&&cached.length()==size&&sha256(cached).equals(sha)){counter.add(size);return;}else if(cached.isFile())cached.delete();if(size==0){if(!sha.equals(sha256(new byte[0])))throw updateError("DOWNLOAD_HASH","Boş dosya özeti geçersiz.");new FileOutputStream(cached).close();return;}File part=new File(cached.getPath()+".part");IOException last=null;for(int attempt=0;attempt<4;attempt++){try{long offset=part.isFile()?part.length():0;if(offset>size){part.delete();offset=0;}if(offset>0&&attempt==0)counter.add(offset);if(offset<size){HttpsURLConnection h=open(origin+"/objects/sha256/"+sha.substring(0,2)+"/"+sha,offset);try{int code=h.getResponseCode();if(code==200&&offset>0){counter.add(-offset);part.delete();offset=0;}else if(code!=200&&code!=206)throw updateError(code==408||code==429||code>=500?"HTTP_RETRY":"HTTP","Sunucu "+code+" döndürdü.");long expect=size-offset,got=0;long declared=h.getContentLengthLong();if(declared>=0&&declared!=expect)throw updateError("HTTP_SIZE","İndirme boyutu uyuşmuyor.");try(InputStream in=h.getInputStream();FileOutputStream out=new FileOutputStream(part,offset>0)){byte[]b=new byte[65536];int n;while((n=in.read(b))>0){if(cancel.get())throw new InterruptedIOException();got+=n;if(got>expect)throw updateError("HTTP_SIZE","İndirme imzalı boyutu aştı.");out.write(b,0,n);counter.add(n);}}}finally{h.disconnect();}}
 // A bad part is deleted so the next attempt downloads from zero, and its size is taken back out
 // of the progress total.
 if(part.length()!=size||!sha256(part).equals(sha)){part.delete();counter.add(-size);throw updateError("DOWNLOAD_HASH","İndirilen parçanın SHA-256 değeri eşleşmedi.");}
 // The final cache name is used only after verification, so a later fetch() that finds it only
 // rehashes rather than downloading.
 if(!part.renameTo(cached))throw updateError("APPLY","Önbellek yazılamadı.");return;
 }catch(UpdateException e){last=e;if(attempt>=3||!(e.code.equals("HTTP_RETRY")||e.code.equals("DOWNLOAD_HASH")))throw e;Thread.sleep(400L<<attempt);}catch(IOException e){if(e instanceof InterruptedIOException&&!(e instanceof SocketTimeoutException))throw e;last=e;if(attempt>=3||cancel.get())throw e;Thread.sleep(400L<<attempt);}}throw last;}
 /**
  * Deletes depth-first because a folder must be empty to delete; individual failures are ignored.
  */
 static void del(File f){if(f==null||!f.exists())return;File[]xs=f.listFiles();if(xs!=null)for(File x:xs)del(x);f.delete();}
 /**
  * Divides by 1024 up to TB and prints one decimal place, for example 1536 gives "1.5 KB".
  */
 public static String fmt(long n){double v=n;String[]u={"B","KB","MB","GB","TB"};int i=0;while(Math.abs(v)>=1024&&i<4){v/=1024;i++;}return String.format(Locale.ROOT,"%.1f %s",v,u[i]);}
 /**
  * keys maps keyId to {keyId, ",role,…,", PEM}; keyTimes maps it to {notBefore, notAfter} in epoch
  * milliseconds.
  */
 static final class Policy{long sequence,maxFileBytes,maxTotalBytes,minFree;int maxFiles,maxChunk;Map<String,String[]>keys=new HashMap<>();Map<String,long[]>keyTimes=new HashMap<>();List<String>origins=new ArrayList<>();}
 /**
  * An unchunked entry becomes one chunk at offset 0 named by contentId, which manifest() requires
  * to equal the file hash.
  */
 public static final class FileEntry{public String path,sha;String contentId;public long size;public boolean required;List<Chunk>chunks;List<Chunk>components(){return chunks!=null?chunks:Collections.singletonList(new Chunk(0,(int)size,contentId));}}
 /**
  * sha serves both as the content address on the server and as the file name in the cache.
  */
 static final class Chunk{long offset;int size;String sha;Chunk(long o,int s,String h){offset=o;size=s;sha=h;}}
 /**
  * Samples older than 3 s are dropped. The rate is the byte sum divided by the oldest sample's
  * age, with a floor of 0.25 s: 3 MiB with the oldest sample 1.5 s old gives 2 MiB/s. Fewer than
  * two samples give 0, and a negative sum is clamped to 0.
  */
 static final class Speed{private final ArrayDeque<long[]>q=new ArrayDeque<>();synchronized void add(long bytes){long now=System.currentTimeMillis();q.add(new long[]{now,bytes});while(!q.isEmpty()&&now-q.peekFirst()[0]>3000)q.pollFirst();}synchronized double rate(){if(q.size()<2)return 0;long b=0;for(long[]s:q)b+=s[1];return Math.max(0,b/Math.max(0.25,(System.currentTimeMillis()-q.peekFirst()[0])/1000.0));}}
}
