/*
 * Tests the platform services manager against a real message broker. Setup opens a test site,
 * registers this machine, builds a broker runtime under the site runtime directory from the
 * installed package, and stores a service "bus" with the RabbitMQ provider and a user and
 * password. The tests read the service back, start and stop it, and compare the configured state
 * with the local state. The manager, the store and the broker process are shared across tests, and
 * the broker is stopped after all of them.
 */
package com.esri.arcgis.discovery.admin.system.platformservices;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.State;
import com.esri.arcgis.discovery.admin.TestSite;
import com.esri.arcgis.discovery.admin.store.ConfigStore;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Needs Debian's rabbitmq-server package; RabbitMQ.stop() ends every beam.smp and epmd of the machine. */
class PlatformServicesManagerTest {

  @TempDir
  static Path home;
  static PlatformServicesManager psm;
  static ConfigStore store;

  @BeforeAll
  static void openSite() throws Exception {
    SiteManager site = TestSite.open(home);
    TestSite.registerThisMachine();
    psm = site.getPlatformServicesManager();
    store = site.getConfigStore();
    // <runtime>/rabbitmq as the installer lays it out: a RABBITMQ_HOME of its own, with the package's scripts
    Path pkg = new File("/usr/lib/rabbitmq/lib").listFiles()[0].toPath();
    Path rt = Path.of(PathFinder.getRuntimeDir(false), "rabbitmq");
    Path etc = Files.createDirectories(rt.resolve("etc/rabbitmq"));
    Files.createDirectories(rt.resolve("sbin"));
    // Copies keep file attributes so the scripts stay executable.
    for (File f : pkg.resolve("sbin").toFile().listFiles()) {
      Files.copy(f.toPath(), rt.resolve("sbin").resolve(f.getName()), StandardCopyOption.COPY_ATTRIBUTES);
    }
    Path defaults = rt.resolve("sbin/rabbitmq-defaults");
    // The replace changes only an exact empty SYS_PREFIX line, pointing the scripts' prefixed
    // paths at the runtime's own home. If the line differs, the file is left unchanged with no
    // error.
    Files.writeString(defaults, Files.readString(defaults).replace("\nSYS_PREFIX=\n", "\nSYS_PREFIX=${RABBITMQ_HOME}\n"));
    // The escript and plugins directories are linked, not copied.
    Files.createSymbolicLink(rt.resolve("escript"), pkg.resolve("escript"));
    Files.createSymbolicLink(rt.resolve("plugins"), pkg.resolve("plugins"));
    for (String conf : new String[] {"rabbitmq.conf", "rabbitmq-env.conf"}) {
      Files.copy(PlatformServicesManagerTest.class.getResourceAsStream("/rabbitmq/" + conf), etc.resolve(conf));
    }
    // These credentials are the ones the start test later uses against the management API.
    store.putPlatformService(PlatformService.fromJSON(new JSONObject().put("id", "bus").put("provider", RabbitMQ.NAME)
        .put("properties", new JSONObject().put(RabbitMQ.PROP_USER, "siteadmin").put(RabbitMQ.PROP_PASSWORD, "s3cret"))));
  }

  @AfterAll
  static void close() throws Exception {
    psm.stopServiceLocal("bus"); // also ends the epmd that rabbitmqctl starts
    TestSite.close();
  }

  /**
   * Returns the first listed service of the given class, or null if none is listed.
   */
  private static PlatformService listed(Class<?> type) throws AdminException {
    for (PlatformService service : psm.getServices()) {
      if (type.isInstance(service)) {
        return service;
      }
    }
    return null;
  }

  @Test
  void aStoredMessageBusReadsBackAsRabbitMQWithItsStatus() throws Exception {
    assertInstanceOf(RabbitMQ.class, psm.getServiceById("bus"));
    assertEquals("bus", psm.getServiceById("bus").getId());
    assertEquals("bus", listed(RabbitMQ.class).getId());
    // Configured state is what the site records; the Local call reports the process on this
    // machine. Both are STOPPED before any start.
    assertEquals(State.STOPPED, psm.getServiceStatusById("bus").getConfiguredState());
    assertEquals(State.STOPPED, psm.getServiceStatusByIdLocal("bus"));

    Path sbin = Path.of(PathFinder.getRuntimeDir(false), "rabbitmq", "sbin");
    // With the scripts moved away, local status and start both throw. The configured state stays
    // STOPPED, so a failed start is not recorded as started. The finally block restores the
    // scripts for the other tests.
    Files.move(sbin, sbin.resolveSibling("sbin.off"));
    try {
      assertThrows(AdminException.class, () -> psm.getServiceStatusByIdLocal("bus"));
      assertThrows(AdminException.class, () -> psm.startService("bus"));
      assertEquals(State.STOPPED, psm.getServiceStatusById("bus").getConfiguredState());
    } finally {
      Files.move(sbin.resolveSibling("sbin.off"), sbin);
    }
  }

  @Test
  void theMessageBusStartsWithItsUserAndStops() throws Exception {
    assertEquals(State.STARTED, psm.startService("bus").getConfiguredState());
    assertEquals(State.STARTED, psm.getServiceStatusByIdLocal("bus"));
    // Calls the management API with basic auth using the stored credentials. A first tag of
    // "administrator" shows the user was created with that tag.
    HttpURLConnection whoami = (HttpURLConnection) new URL("http://localhost:" + RabbitMQ.MGTM_PORT + "/api/whoami")
        .openConnection();
    whoami.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("siteadmin:s3cret".getBytes()));
    assertEquals("administrator",
        new JSONObject(new String(whoami.getInputStream().readAllBytes())).getJSONArray("tags").getString(0));

    // Stopping locally ends the process but leaves the configured state STARTED. Only stopService
    // changes the configured state back to STOPPED.
    psm.stopAllServiceLocal();
    assertEquals(State.STOPPED, psm.getServiceStatusByIdLocal("bus"));
    assertEquals(State.STARTED, psm.getServiceStatusById("bus").getConfiguredState());
    assertEquals(State.STOPPED, psm.stopService("bus").getConfiguredState());
    assertEquals(State.STOPPED, psm.getServiceStatusByIdLocal("bus"));
  }

  @Test
  void aServiceOfAnUnknownProviderIsListedButNeitherStartsNorStops() throws Exception {
    // A known provider is used only to build a service object, which is then re-initialized with
    // id "other" and an unrecognized provider name so the store holds an entry no provider class
    // matches.
    PlatformService carrier = PlatformService.fromJSON(new JSONObject().put("provider", RabbitMQ.NAME));
    carrier.initialize(new JSONObject().put("id", "other").put("provider", "Kafka"));
    store.putPlatformService(carrier);

    PlatformService other = psm.getServiceById("other");
    assertInstanceOf(UnknownPlatformService.class, other);
    assertNotNull(listed(UnknownPlatformService.class));
    assertFalse(other.supportsStart() || other.supportsStop());
    // For such a service, status, start and stop all return UNKNOWN instead of throwing.
    assertEquals(State.UNKNOWN, psm.getServiceStatusByIdLocal("other"));
    assertEquals(State.UNKNOWN, psm.startServiceLocal("other"));
    assertEquals(State.UNKNOWN, psm.stopServiceLocal("other"));
  }
}
