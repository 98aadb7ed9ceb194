/*
 * Exposes a plugin registered as "certkey" whose @Func-annotated methods are the operations
 * callers invoke by name. Each method returns a JsonResponse. Only list_disks returns real data,
 * wrapping what CommonUtils.findDisks reports. The certificate listings always return an empty
 * list, and load_key and unload_key always return a failure response, whatever arguments they
 * receive. The methods share no state of their own, so they can be called in any order.
 */
package uz.yt.eimzo.kernel.plugin.certkey;

import java.security.Provider;
import java.util.LinkedList;

import uz.yt.eimzo.kernel.plugin.certkey.json.JsonListCertificatesResponse;
import uz.yt.eimzo.kernel.plugin.certkey.json.JsonListDisksResponse;
import uz.yt.eimzo.kernel.spi.plugin.AbstractPlugin;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Arg;
import uz.yt.eimzo.kernel.spi.plugin.annotation.Func;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonFailResponse;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonResponse;
import uz.yt.eimzo.kernel.utils.CommonUtils;

/**
 * <p>
 * Класс плагина для работы с ключами и сертификатами
 * </p>
 *
 */

public class CertKeyPlugin extends AbstractPlugin {

  private static final String DSKEY_DIR_NAME = "DSKEYS";

  /**
   * <p>
   * Класс плагина для работы с ключами и сертификатами
   * </p>
   */
  public CertKeyPlugin() {
    // Hands the base class the plugin identifier "certkey" and a human-readable description.
    super("certkey", "Плагин для работы с электронными ключами и сертификатами (ЗАГЛУШКА)");
  }

  /**
   * <p>
   * Задает класс security провайдера
   * </p>
   *
   * @param provider класс security провайдера
   */
  @Override
  public void setProvider(Provider provider) {
    // Only delegates to the base class, so providing a provider changes nothing specific to this
    // plugin.
    super.setProvider(provider);
  }

  @Func(name = "list_disks", desc = "Получить список дисков")
  public JsonResponse listDisks() {
    // The disk list is passed through from CommonUtils.findDisks unfiltered and is always wrapped
    // in a successful response.
    JsonListDisksResponse response = new JsonListDisksResponse(CommonUtils.findDisks());
    return response;
  }

  @Func(name = "list_certificates", desc = "Получить список сертификатов пользователя")
  public JsonResponse listCertificates(@Arg(name = "disk", desc = "Диск") String disk) {

    // The disk argument is not read, so every call returns success with zero certificates rather
    // than a failure.
    JsonListCertificatesResponse response = new JsonListCertificatesResponse(new LinkedList<>());
    return response;
  }

  @Func(name = "list_all_certificates", desc = "Получить список всех сертификатов пользователя")
  public JsonResponse listAllCertificates() {

    JsonListCertificatesResponse response = new JsonListCertificatesResponse(new LinkedList<>());
    return response;
  }

  @Func(name = "load_key", desc = "Загрузить ключ и получить идентификатор ключа. Ключ будет доступен определенное время")
  public JsonResponse loadKey(
      @Arg(name = "disk", desc = "Диск") String disk,
      @Arg(name = "path", desc = "Путь (должна быть пустой или 'DSKEYS')", optional = true) String path,
      @Arg(name = "name", desc = "Имя файла без расширения") String name,
      @Arg(name = "serialNumber", desc = "Серийный номер сертификата (HEX)") String serialNumber) {

    // No argument is read and no file is opened, so callers never receive a key identifier from
    // this call.
    JsonFailResponse fail = new JsonFailResponse("В данной версии E-IMZO функция отключена");
    return fail;
  }

  @Func(name = "unload_key", desc = "Удалить загруженные ключи по идентификатору")
  public JsonResponse unload_key(@Arg(name = "keyId", desc = "Идентификатор ключа") String keyId) {
    // The keyId is ignored and the same fixed failure message as load_key is returned every time.
    JsonFailResponse fail = new JsonFailResponse("В данной версии E-IMZO функция отключена");
    return fail;
  }
}
