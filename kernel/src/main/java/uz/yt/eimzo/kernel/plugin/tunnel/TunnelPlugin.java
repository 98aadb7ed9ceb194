/*
 * Opens an encrypted tunnel to a tunnel server chosen by the calling page's origin, and returns
 * the local address the page uses to send and receive data. createTunnel checks the destination
 * byte and maps the origin host to a server address through getTunnelServerSocketAddress. It then
 * authenticates with the key named by the session id: a password-protected PKCS12 file, a
 * preloaded key store, or an ID card unlocked with a saved or newly entered PIN. Every path builds
 * an STPV1 client handshake from the same peer verifier, finish handler and parameter provider;
 * only the shared-key generator differs by key source. setProvider must run before createTunnel,
 * because it creates the key helper and loads the trusted tunnel root.
 */
package uz.yt.eimzo.kernel.plugin.tunnel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URI;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.CardException;
import javax.swing.JOptionPane;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import uz.yt.cams.common.dto.CertificateKeyInfo;
import uz.yt.cams.common.util.KeyUtils;
import uz.yt.cipher.CipherUtil;
import uz.yt.cipher.dto.CipherEngine;
import uz.yt.cipher.dto.KeyExchange;
import uz.yt.cipher.dto.Mode;
import uz.yt.eimzo.kernel.plugin.idcard.IDCardPlugin;
import uz.yt.eimzo.kernel.plugin.tunnel.json.JsonTunnelAddressResponse;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Arg;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.dto.SessionData;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonRuntimeException;
import uz.yt.eimzo.kernel.spi.plugin.manager.SessionManager;
import uz.yt.eimzo.tunnel.client.Client;
import uz.yt.eimzo.tunnel.client.TunnelInfo;
import uz.yt.eimzo.tunnel.client.handshake.STPV1ClientHandshake;
import uz.yt.eimzo.tunnel.common.Context;
import uz.yt.eimzo.tunnel.common.InputOutputStream;
import uz.yt.eimzo.tunnel.common.PeerCertificateVerifier;
import uz.yt.eimzo.tunnel.common.dto.Agreement;
import uz.yt.eimzo.tunnel.common.handshake.FinishMessageHandler;
import uz.yt.eimzo.tunnel.common.handshake.SharedKeyGenerator;
import uz.yt.eimzo.tunnel.common.protocol.STPV1Params;
import uz.yt.eimzo.tunnel.common.protocol.STVP1ParamsProvider;
import uz.yt.eimzo.tunnel.common.protocol.X509TrustedCertificateProvider;
import uz.yt.idcard.applet.EImzoApplet;
import uz.yt.idcard.applet.dto.FileType;
import uz.yt.idcard.applet.dto.SecretKeyType;
import uz.yt.idcard.applet.dto.State;
import uz.yt.idcard.applet.exception.ISO7816Exception;
import uz.yt.idcard.applet.exception.InvalidUserPINException;
import uz.yt.idcard.pki.PKI;

/**
 * Plugin exposing a single function, create_tunnel; all server and key material is resolved per
 * call, and only the provider-derived helpers persist between calls.
 */
public class TunnelPlugin extends AbstractPlugin {

    private static final Logger LOG = Logger.getLogger(TunnelPlugin.class.getName());

    /**
     * Built in setProvider from the same provider, so it is null until setProvider has run; the
     * key store branch uses it to pull the private key and certificate.
     */
    private KeyUtils keyUtils;

    /**
     * Trust anchors handed to every X509TrustedCertificateProvider in the handshakes; setProvider
     * appends the decoded TUNNEL_ROOT here on each call.
     */
    List<X509Certificate> tunnelRoots = new LinkedList<>();

    /**
     * Base64 DER certificate decoded in setProvider into tunnelRoots; it is the certificate the
     * tunnel server's chain is checked against.
     */
    private static String TUNNEL_ROOT = "MIIBnDCCAUQCCQDLsSUwUNtgDzAPBgsqhlwDDwEBAgICAgUAMFAxHjAcBgNVBAMMFUUtSU1aTyBUdW5uZWwgUm9vdCBDQTEhMB8GA1UECgwYRFVLIFlhbmdpIHRleG5vbG9naXlhbGFyMQswCQYDVQQGEwJVWjAgFw0yMzAyMDcwNjU5NThaGA8yMDYzMDIwNzA2NTk1OFowUDEeMBwGA1UEAwwVRS1JTVpPIFR1bm5lbCBSb290IENBMSEwHwYDVQQKDBhEVUsgWWFuZ2kgdGV4bm9sb2dpeWFsYXIxCzAJBgNVBAYTAlVaMGAwGQYJKoZcAw8BAQIBMAwGCiqGXAMPAQECAQEDQwAEQBMMuGXnAJYZHc+Baz4ZgsEa9b7pCNFAlAicQJ8EP4uhXeBkBj2u7Hkx9U9AVJcoUnl7XXLCsCwm2TIqufpAn6MwDwYLKoZcAw8BAQICAgIFAANBAJVwaDgt11ZQk4YVVpQo8/Nom/vp5QN6B9LO34QMWHGGqqi7NR+fNpG1iXJU6oKehxNNppCfA13jmWD/acWfRB4=";

    /**
     * Shared by the handshakes and by the parameter provider that picks cipher engine and mode, so
     * both draw from a cryptographic generator.
     */
    private Random random = new SecureRandom();

    public TunnelPlugin() {
        // Registers the plugin under the name "tunnel", which is the prefix its functions are
        // called by.
        super("tunnel", "Плагин для установки зашифрованное соединения с сервером по алг.шифрования ГОСТ-28147");
    }

    @Override
    public void setProvider(Provider provider) {
        // The parent must get the provider first, because the handshakes below read the inherited
        // provider field.
        super.setProvider(provider);
        this.keyUtils = new KeyUtils(provider);
        // Any decoding or conversion failure is logged and rethrown unchecked, so a plugin without
        // its trust anchor fails at setup rather than at the first tunnel request.
        try {
        	tunnelRoots.add(new JcaX509CertificateConverter().setProvider(provider)
                    .getCertificate(new X509CertificateHolder(Base64.decode(TUNNEL_ROOT))));
        } catch (Throwable t) {
        	LOG.log(Level.WARNING,t.getMessage(),t);
            throw new RuntimeException(t.getMessage(), t);
        }
    }

    @Func(name = "create_tunnel", desc = "Создать зашифрованного соединения с сервером "
            + "и вернуть TCP-порт для приема/передачи данных")
    public JsonResponse createTunnel(
            @Arg(name = "dst_id", desc = "Идентификатор адреса назначения (настраивается на сервере)") String dst_id,
            @Arg(name = "id", desc = "Идентификатор ключа для генерации общего секретного ключа шифрования (полученный из фукнции других плагинов)") String id) {

    	// The destination id travels as one byte in the handshake parameters, hence the 0..255
    	// range; for example "200" passes and is sent as (byte) 200, bit pattern 0xC8.
    	int dstId;
    	
    	// Non-numeric input throws NumberFormatException and out-of-range input throws here; the
    	// catch turns both into the same failure response.
    	try {
    		dstId = Integer.parseInt(dst_id);
    		if (dstId <0 || dstId >255)
    			throw new IllegalArgumentException();
    	} catch (Throwable t) {
    		return new JsonFailResponse("Параметр dst_id принимает значение от 0 до 255.");
    	}
    	
    	// The origin of the calling page decides which tunnel server is used and which host name
    	// the server certificate must carry.
    	String origin = contextProvider.getContextValue("origin");

        if (origin == null || origin.isEmpty()) {
            return new JsonFailResponse("Не удалось идентифицировать домен.");
        }
        
        if (origin.equals("file://") || origin.equals("null"))
            origin = "localhost:80";

        
        URI uri;
        
        try {
            uri = URI.create(origin);
        } catch (Throwable t) {
            return new JsonFailResponse("Не удалось определить домен.");
        }
        
        String tunnelHost = uri.getHost() == null ? "localhost" : uri.getHost();
        
        InetSocketAddress tunnelSocketAddress = getTunnelServerSocketAddress(tunnelHost);
        if (tunnelSocketAddress == null)
            return new JsonFailResponse("Не удалось определить IP-адрес и TCP-порт туннеля для домена " + tunnelHost + ".");

        
        // The session id must come from another plugin's key-loading function; its type picks
        // which authentication branch runs below.
        SessionData sessionData = sessionManager.getSessionData(id);

        SessionManager.Type type = sessionManager.getSessionDataType(id);

        if (type == null) {
            return new JsonFailResponse("Ключ по идентификатору не найден");
        }

        // Accepts the server certificate only if one of its general names equals tunnelHost
        // exactly (String.equals, so case-sensitive); otherwise the handshake fails with an
        // exception naming the host.
        PeerCertificateVerifier pcv = new PeerCertificateVerifier() {

			@Override
			public void verify(Context context, X509Certificate peerCertificate, String[] generalNames) throws Exception {
				for (String gn:generalNames)
					if (tunnelHost.equals(gn))
						return;
				
				throw new Exception("Несоответствующий сертификат туннела к домену " + tunnelHost);
			}
		};
		
		// Runs at the end of the handshake: it reads the server's finish message first and answers
		// with code 0 only if the server reported code 0; a non-zero code aborts the tunnel with
		// the server's message.
		FinishMessageHandler<STPV1Params> fmh = new FinishMessageHandler<STPV1Params>() {

			@Override
			public void handle(Context context, InputOutputStream ios, Agreement<STPV1Params> agreement)
					throws Exception {
				
				FinishMessageHandler.Message m = read(ios.getInputStream());
				
				if (m.getCode() != 0)
					throw new Exception("Ошибка установления туннеля: " + m.getMessage());
				write(ios.getOutputStream(), (byte) 0, "Success");				
			}
		};
        
		// Sends fixed ECDH_SHA256_X key exchange with a cipher engine and mode drawn uniformly
		// from their enum values, plus the destination byte as the parameter payload; peerParams
		// is not consulted.
		STVP1ParamsProvider stvppp = new STVP1ParamsProvider() {
			
			@Override
			public STPV1Params get(Context context, STPV1Params peerParams) throws Exception {
				CipherEngine ce = CipherEngine.values()[random.nextInt(CipherEngine.values().length)];
				Mode m = Mode.values()[random.nextInt(Mode.values().length)];
				return new STPV1Params(KeyExchange.ECDH_SHA256_X, ce, m, new byte[] {(byte) dstId});
			}
		};
		
   	
    	// Software key stores: the password dialog's handler does the whole job, including opening
    	// the tunnel, and leaves the result in resp.
    	if (type.equals(SessionManager.Type.YTKS_KEY_STORE)
        		|| type.equals(SessionManager.Type.PFX_KEY_STORE)) {

    		
            try {
                // A one-element array, because the anonymous handler can only capture effectively
                // final locals but must hand a response back to this method.
                final JsonResponse[] resp = new JsonResponse[1];
    			
            	// The handler returns false after warning about a wrong password and true for
            	// every other outcome, including failures stored in resp[0]; a null password means
            	// the user cancelled.
            	String password = askKeyPassword("Пароль ключа",
                        "<html>Введите пароль ключа<br />" + sessionData.get("$$KEY_STORE_PATH"), sessionData,
                        false, true, new PasswordHandler() {
                        	@Override
                            public boolean handle(String password) {
                                try {
                                	CertificateKeyInfo cki;
                                
	                                try {
	                                	// PFX sessions store only the file path, so the PKCS12
	                                	// file is reopened and decrypted with the typed password
	                                	// on each call; other key store sessions keep a loaded
	                                	// KeyStore in the session.
	                                	if (type.equals(SessionManager.Type.PFX_KEY_STORE)) {
		                                	KeyStore keyStore = KeyStore.getInstance("PKCS12");
	                	                    try (FileInputStream fis = new FileInputStream((String) sessionData.get("$$KEY_STORE_PATH"))) {
	                	                        keyStore.load(fis, password.toCharArray());
	                	                    }
	                	                    
	                	                    String alias = (String) sessionData.get("$$KEY_STORE_ALIAS");
	                	                    
	                	                    cki = keyUtils.fetchKeyInfo(keyStore, alias, password);
	
	                	                } else {
	                	                    cki = keyUtils.fetchKeyInfo((KeyStore) sessionData.get("$$KEY_STORE"),
	                	                            (String) sessionData.get("$$KEY_STORE_ALIAS"), password);
                	                	}	                	                
	                                	
	                                } catch (IOException e) {
	                                	// A bad password surfaces as an IOException with this
	                                	// message from PKCS12 loading; any other IOException is
	                                	// rethrown and ends up in the catch that stores it in
	                                	// resp[0].
	                                	if (e.getMessage().equals("keystore password was incorrect")) {
	                                		JOptionPane.showMessageDialog(null, "Пароль ключа неверный или файл ключа поврежден",
	                                                "Внимание", JOptionPane.WARNING_MESSAGE);
	                                		return false;
	                                	} else
	                                		throw e;
	                                } catch (UnrecoverableKeyException e) {
	                                	JOptionPane.showMessageDialog(null, "Пароль ключа неверный или файл ключа поврежден",
                                                "Внимание", JOptionPane.WARNING_MESSAGE);
	                                return false;
	                                }
	                                	                                
    	        					// Built inside the handler because the shared-key generator
    	        					// needs cki, which exists only once the password has unlocked
    	        					// the key.
    	        					STPV1ClientHandshake clientHandshake = new STPV1ClientHandshake(provider, random,
    	        							new X509TrustedCertificateProvider(tunnelRoots),
    	        							stvppp,
    	        							new SharedKeyGenerator() {

    	        						        @Override
    	        						        public byte[] generate(Context context, final X509Certificate peerCertificate, KeyExchange keyExchange) {
    	        						        	// Derives the session secret from the local private
    	        						        	// key and the server certificate's public key, using
    	        						        	// the exchange variant agreed in the handshake.
    	        						        	byte[] key = CipherUtil.makeSharedSecretKey(cki.getPrivateKey(), peerCertificate, keyExchange); 
    	        						            return key;
    	        						        }
    	        						        	        						        
												@Override
												public X509Certificate getCertificate(Context context, X509Certificate peerCertificate) {
													// The certificate returned here is what the client
													// presents to the server as its identity.
													return cki.getCertificate();
												}    	        						        
    	        						    },
    	        							fmh,
    	        							pcv
    	        						);
    	
    	        					Client client = new Client();
    	        					// Proxy.NO_PROXY sends the connection straight to the tunnel
    	        					// server, and connect waits at most 10000 ms before failing.
    	        					Socket serverSocket = new Socket(Proxy.NO_PROXY);
    	        					serverSocket.connect(tunnelSocketAddress, 10000);
    	        					
    	        					// openTunnel runs the handshake over the socket and yields the
    	        					// proxy endpoint the page must connect to.
    	        					TunnelInfo ti = client.openTunnel(serverSocket,  clientHandshake);
    	        					
    	        					// An IP endpoint is reported as host and port separately; any
    	        					// other SocketAddress type is reported through its toString
    	        					// form.
    	        					if (ti.getProxySocketAddress() instanceof InetSocketAddress) {
    	        						InetSocketAddress isa = (InetSocketAddress) ti.getProxySocketAddress();
    	        						resp[0] = new JsonTunnelAddressResponse(isa.getHostString(), isa.getPort()); 
    	        					} else
    	        						resp[0] = new JsonTunnelAddressResponse(ti.getProxySocketAddress().toString()); 
                                } catch (Throwable t) {
                                    // Keeps a response already set and otherwise records the
                                    // error; returning true afterwards stops the password handling
                                    // with this error as the result.
                                    LOG.log(Level.SEVERE, name, t);
                                    if (resp[0] == null)
                                    	resp[0] = new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
                                }
                                return true;
                            }
                        });
            	
            	 // A null password is the cancel case; it takes priority over anything the handler
            	 // might have stored.
            	 if (password == null) {
                     return new JsonFailResponse("Ввод пароля отменен");
                 }

                 return resp[0];
	            } catch (Throwable t) {
	                // Catches failures outside the handler, such as the dialog itself throwing.
	                LOG.log(Level.SEVERE, name, t);

	                return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
	            }
        } else if (type.equals(SessionManager.Type.IDCARD_EIMZO_KEY_STORE)) {
            // ID card path: it first tries a saved PIN silently and falls back to a PIN dialog
            // when that is not possible or fails.
            try {
                final JsonResponse[] resp = new JsonResponse[1];
                // Starts true, so with zero or several readers the silent attempt is skipped and
                // the dialog is shown; the callback clears it only after the saved PIN validates.
                final boolean[] showPinCodeDialog = new boolean[] {true};

                List<String> readers = IDCardPlugin.listCardTerminals();

                // The silent attempt needs an unambiguous card, so it runs only when exactly one
                // reader is listed; for two readers the dialog lets the user choose.
                if (readers.size() == 1) {
                    String readerName = readers.get(0);
                    
                    IDCardPlugin.runCardCommand(readerName, new IDCardPlugin.Callback() {
                        @Override
                        public boolean run(EImzoApplet applet) throws CardException, ISO7816Exception {
                            try {
                                // A card not yet personalized cannot hold a usable PIN or
                                // certificate, so the dialog path handles it instead.
                                if (applet.getAppletStateInfo().getState() != State.PERSONALIZED) {
                                    showPinCodeDialog[0] = true;
                                    return false;
                                }

                                if (applet.getAppletStateInfo().getUserPIN().getTriesRemaining() <= 3) {
                                    showPinCodeDialog[0] = true;
                                    // Выдаем окно с запросом ПИН-кода, чтобы не расходовать попытки
                                    return false;
                                }

                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                // The card's serial number, as a hex string, keys the saved-PIN
                                // store; the dialog path saves under the same key.
                                applet.readFile(FileType.SERIAL_NUMBER, baos);                
                                String certSN = Hex.toHexString(baos.toByteArray());
                                
                                String pinCode = IDCardPlugin.getSavedPINCode(certSN);
                                
                                if (pinCode == null) {
                                    showPinCodeDialog[0] = true;
                                    return false;
                                }                                

                                try {
                                    
                                    // A rejected saved PIN falls back to the dialog, where the
                                    // user can type the correct one.
                                    applet.validatePIN(pinCode);
                                    
                                } catch (InvalidUserPINException pe) {
                                    showPinCodeDialog[0] = true;
                                    return false;
                                }

                                // From here on the card is unlocked, so any later failure answers
                                // the page with the error without asking for the PIN.
                                showPinCodeDialog[0] = false;
                                
                                PKI pki = new PKI(applet, provider);

                                X509CertificateHolder cert = new X509CertificateHolder(pki.readFile(FileType.USER_CERTIFICATE));
                                final X509Certificate certificate = new JcaX509CertificateConverter().setProvider(provider).getCertificate(cert);

                                STPV1ClientHandshake clientHandshake = new STPV1ClientHandshake(provider, random,
                                        new X509TrustedCertificateProvider(tunnelRoots),
                                        stvppp,
                                        new SharedKeyGenerator() {

                                            @Override
                                            public byte[] generate(Context context, final X509Certificate peerCertificate,
                                            		KeyExchange keyExchange)
                                                    throws Exception {
                                            	
                                                // The server public key is converted to its
                                                // coordinate form, and the applet computes the ECDH
                                                // shared secret on the card with the ECDH_X_SHA256
                                                // variant.
                                                byte[] xy = pki.makeXYFromPublicKey(peerCertificate.getPublicKey());
                                                byte[] key = applet.keyExchange(xy, SecretKeyType.ECDH_X_SHA256);

                                            	return key;
                                            }
                                            
                                            @Override
                                            public X509Certificate getCertificate(Context context, X509Certificate peerCertificate) {
                                            	return certificate;
                                            }

                                        },
                                        fmh,
                                        pcv
                                    );

                                Client client = new Client();
                                // Unlike the key store branch, this socket is opened with the
                                // plain host and port constructor.
                                Socket serverSocket = new Socket(tunnelSocketAddress.getHostString(), tunnelSocketAddress.getPort());
                                
                                TunnelInfo ti = client.openTunnel(serverSocket,  clientHandshake);
                                
                                if (ti.getProxySocketAddress() instanceof InetSocketAddress) {
                                    InetSocketAddress isa = (InetSocketAddress) ti.getProxySocketAddress();
                                    resp[0] = new JsonTunnelAddressResponse(isa.getHostString(), isa.getPort()); 
                                } else
                                    resp[0] = new JsonTunnelAddressResponse(ti.getProxySocketAddress().toString()); 
                                                        
                                return true;
                            } catch (Throwable t) {
                                // The outcome depends on whether the PIN had already been accepted
                                // when the failure happened; the callback then returns false.
                                resp[0] = savedPINCodeFailure(showPinCodeDialog[0], t);
                            }
                            
                            return false;
                        }
                    });
                }

                if (showPinCodeDialog[0]) {
                    // The handler gets the reader chosen in the dialog and the typed PIN; its
                    // return value reports whether the card command completed, and the dialog
                    // result is null on cancel.
                    String pinCode = askIDCardPINCode(new PINCodeHandler() {

                        @Override
                        public boolean handle(String readerName, String pinCode) {
                            try {
                                boolean handled = IDCardPlugin.runCardCommand(readerName, new IDCardPlugin.Callback() {
                                    @Override
                                    public boolean run(EImzoApplet applet) throws CardException, ISO7816Exception {
                                        try {
                                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                            applet.readFile(FileType.SERIAL_NUMBER, baos);
                                                                        
                                            // Read before the PIN check so the serial is ready for
                                            // saving the PIN once the tunnel is open.
                                            String certSN = Hex.toHexString(baos.toByteArray());
                                            
                                            applet.validatePIN(pinCode);
                                            
                                            PKI pki = new PKI(applet, provider);

                                            X509CertificateHolder cert = new X509CertificateHolder(pki.readFile(FileType.USER_CERTIFICATE));
                                            
                                            final X509Certificate certificate = new JcaX509CertificateConverter().setProvider(provider).getCertificate(cert);
                                            
                                            STPV1ClientHandshake clientHandshake = new STPV1ClientHandshake(provider, random,
                                                    new X509TrustedCertificateProvider(tunnelRoots),
                                                    stvppp,
                                                    new SharedKeyGenerator() {

                                                        @Override
                                                        public byte[] generate(Context context, final X509Certificate peerCertificate, KeyExchange keyExchange)
                                                                throws Exception {
                                                            byte[] xy = pki.makeXYFromPublicKey(peerCertificate.getPublicKey());
                                                            byte[] key = applet.keyExchange(xy, SecretKeyType.ECDH_X_SHA256);

                                                            return key;
                                                        }
                                                        
                                                        @Override
                                                        public X509Certificate getCertificate(Context context, X509Certificate peerCertificate) {
                                                            return certificate;
                                                        }

                                                    },
                                                    fmh,
                                                    pcv
                                                );

                                            Client client = new Client();
                                            Socket serverSocket = new Socket(tunnelSocketAddress.getHostString(), tunnelSocketAddress.getPort());
                                            
                                            TunnelInfo ti = client.openTunnel(serverSocket,  clientHandshake);
                                            
                                            if (ti.getProxySocketAddress() instanceof InetSocketAddress) {
                                                InetSocketAddress isa = (InetSocketAddress) ti.getProxySocketAddress();
                                                resp[0] = new JsonTunnelAddressResponse(isa.getHostString(), isa.getPort()); 
                                            } else
                                                resp[0] = new JsonTunnelAddressResponse(ti.getProxySocketAddress().toString()); 
                                            
                                            // Saved only after validation and a successful tunnel,
                                            // so a stored PIN is one that has just worked on this
                                            // card.
                                            IDCardPlugin.savePINCode(certSN, pinCode);
                                            return true;
                                        } catch (InvalidUserPINException pe) {
                                            // Zero remaining tries means the PIN is blocked;
                                            // otherwise the user is told how many tries are left,
                                            // and returning false reports the attempt as not
                                            // handled.
                                            if (pe.getTriesRemaining() == 0)
                                                JOptionPane.showMessageDialog(null,
                                                        "PIN-код заблокирован.\nДля разблокировки требуется повторная персонализация.",
                                                        "Внимание", JOptionPane.ERROR_MESSAGE);
                                            else
                                                JOptionPane
                                                    .showMessageDialog(
                                                        null, "PIN-код неправильный.\nОсталось " + pe.getTriesRemaining() + " попыток.",
                                                        "Внимание", JOptionPane.WARNING_MESSAGE);
                                        } catch (Throwable t) {
                                            // Other card or tunnel errors are shown in a dialog
                                            // rather than stored in resp, and the callback returns
                                            // false.
                                            JOptionPane.showMessageDialog(null, t.getMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE);
                                        }
                                        
                                        return false;
                                    }
                                });
                                
                                // Failures thrown outside the callback, for example by
                                // runCardCommand itself, are recorded in resp[0] with true, so the
                                // dialog ends with that error as the result.
                                return handled;
                            } catch (Throwable t) {
                                LOG.log(Level.SEVERE, name, t);

                                resp[0] = new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());

                                return true;
                            }
                        }
                    });

                    // Only the dialog's cancel maps to a failure; otherwise resp[0] holds whatever
                    // the silent or dialog attempt stored.
                    if (pinCode == null)
                        return new JsonFailResponse("Операция отменена");
                }

                // For the silent path this is the tunnel address, or the response built by
                // savedPINCodeFailure.
                return resp[0];
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, name, t);

                return new JsonRuntimeException(t.getClass().getSimpleName(), t.getMessage());
            }
        }  else
            return new JsonFailResponse("Несоответствующий ключу идентификатор");
    }	
    
    private InetSocketAddress getTunnelServerSocketAddress(String host) {
        Properties p = System.getProperties();
        for (Map.Entry<Object, Object> e:p.entrySet()) {
            String key = e.getKey().toString();
            // Properties iteration order is not defined, so if two keys decode to the same host,
            // either one may win; the first match returns.
            if (key.startsWith("tunnel.")) {
                String[] cols = key.split("\\.");
                if (cols.length == 2) {
                    try {
                        // Decodes with the platform default charset; a key whose hex part does not
                        // decode throws, which is logged before the scan moves on.
                        String domain = new String(Hex.decode(cols[1]));
                        if (!host.equals(domain))
                            continue;
                        // The value must split on ":" into exactly two parts, so a value such as
                        // "::1:80" yields more parts and is skipped.
                        String[] ipport = e.getValue().toString().split("\\:");
                        if (ipport.length != 2)
                            continue;
                        // A non-numeric port throws NumberFormatException, which is logged, and
                        // the scan continues with the next property.
                        return new InetSocketAddress(ipport[0], Integer.parseInt(ipport[1]));
                    } catch (Throwable t) {
                    	LOG.log(Level.WARNING, "Failed to get tunnel socket address for {0}: {1}", new Object[] {host, t.getMessage()});
                    }
                }
            }
        }

        // Null means no usable entry for the host, which createTunnel reports as a failure naming
        // the domain.
        return null;
    }
}
