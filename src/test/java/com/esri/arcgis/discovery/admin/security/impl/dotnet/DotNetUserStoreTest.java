/*
 * Exercises the user store end to end against a members store in a per-test temporary folder. It
 * covers encrypting and decrypting the store's properties, testing the connection, and adding,
 * finding, validating, updating, listing and deleting users. initialize must come before the user
 * calls, and cleanup runs in finally even when an assertion fails.
 */
package com.esri.arcgis.discovery.admin.security.impl.dotnet;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.admin.security.AGSSecurityException;
import com.esri.arcgis.discovery.admin.security.User;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DotNetUserStoreTest {

  @TempDir
  Path dir;

  /**
   * Collects the usernames in list order and then empties the list, so the next getAllUsers call
   * starts from an empty list.
   */
  static List<String> names(List<User> users) {
    List<String> names = new ArrayList<String>();
    for (User user : users)
      names.add(user.getUsername());
    users.clear();
    return names;
  }

  @Test
  void managesUsersThroughItsProviderInAServerContextOfItsOwn() throws Exception {
    DotNetUserStore store = new DotNetUserStore();
    Map<String, String> props = Map.of("connectionString", dir.resolve("members").toString(), DotNetUserStore.ADMIN_USER_PWD, "s3cret");
    // The stored admin password differs from the plain one, decrypt gives back the original map,
    // and a map without that key comes back unchanged.
    Map<String, String> stored = store.encrypt(props);
    assertNotEquals("s3cret", stored.get(DotNetUserStore.ADMIN_USER_PWD));
    assertEquals(props, store.decrypt(stored));
    assertEquals(Map.of("a", "b"), store.decrypt(Map.of("a", "b")));

    assertTrue(store.testConnection(props));
    // An empty property map fails the connection test with an exception rather than an answer of
    // false.
    assertThrows(AGSSecurityException.class, () -> store.testConnection(Map.of()));
    try {
      store.initialize(props);
      assertFalse(store.isReadOnly());
      for (String name : new String[] {"carol", "alice", "bob", "albert"})
        store.addUser(new User(name, name + "-pw"));
      // Names are matched without regard to case: ALICE collides with alice, and Alice finds her
      // under the stored lowercase name, with no password returned.
      assertThrows(AGSSecurityException.class, () -> store.addUser(new User("ALICE", "x")));
      assertEquals(4, store.getTotalUsers());
      User alice = store.getUser("Alice");
      assertEquals("alice", alice.getUsername());
      assertNull(alice.getPassword());
      assertNull(store.getUser("dave"));

      assertTrue(store.validateUser("bob", "bob-pw"));
      store.updateUser(new User("bob", "new-pw"));
      assertFalse(store.validateUser("bob", "bob-pw"));
      assertTrue(store.validateUser("bob", "new-pw"));
      assertFalse(store.validateUser("dave", "dave-pw"));

      List<User> users = new ArrayList<User>();
      // With a filter and a maximum, the result is sorted by name and the answer is true when more
      // matches remain: al with max 1 gives albert and true, while max 0 returns every match with
      // false.
      assertTrue(store.getAllUsers(users, "al", 1));
      assertEquals(List.of("albert"), names(users));
      assertFalse(store.getAllUsers(users, "?o", 0));
      assertEquals(List.of("bob", "carol"), names(users));
      assertFalse(store.getAllUsers(users, null, 0));
      assertEquals(List.of("albert", "alice", "bob", "carol"), names(users));
      // The int overload takes a start index and a count over the sorted names: from 1 it gives
      // two users with more left, and from 2 the last two with none left.
      assertTrue(store.getAllUsers(users, 1, 2));
      assertEquals(List.of("alice", "bob"), names(users));
      assertFalse(store.getAllUsers(users, 2, 2));
      assertEquals(List.of("bob", "carol"), names(users));

      store.deleteUser("carol");
      assertEquals(3, store.getTotalUsers());
      // Deleting a user who no longer exists throws.
      assertThrows(AGSSecurityException.class, () -> store.deleteUser("carol"));
    } finally {
      store.cleanup();
    }
  }
}
