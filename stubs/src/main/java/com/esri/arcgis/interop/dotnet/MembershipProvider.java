/*
 * Stand-in for the .NET membership provider that DotNetUserStore loads as a utility object in a server
 * context of its own (the real one reaches an ASP.NET membership provider through the .NET runtime). It
 * keeps the users in the file that its "connectionString" property names, where the real provider keeps
 * them in its membership database, and answers each UserStoreRequest type from that file: user names
 * are compared without case, a filter matches part of a name with the wildcards * and ?. It is an
 * exported remote object, so that calls reach it in the server context's JVM.
 */
package com.esri.arcgis.interop.dotnet;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.security.User;
import com.esri.arcgis.discovery.admin.security.impl.dotnet.UserStoreRequest;
import com.esri.arcgis.discovery.admin.security.impl.dotnet.UserStoreResponse;
import com.esri.arcgis.discovery.servicelib.AGSException;
import com.esri.arcgis.discovery.servicelib.UtilityObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Pattern;

public class MembershipProvider extends UnicastRemoteObject implements UtilityObject {

  private static final long serialVersionUID = 1L;
  private static final String CONNECTION = "connectionString";

  private final String id = UUID.randomUUID().toString();
  private File file;

  public MembershipProvider() throws RemoteException {
  }

  @Override
  public void init(Map<String, String> props) throws AGSException {
    if (props == null || props.get(CONNECTION) == null) {
      throw new AGSException(AgsadminLogCode.CONFIG_PROP_MISSING.params(CONNECTION).message());
    }
    file = new File(props.get(CONNECTION));
  }

  @Override
  public synchronized Response handleRequest(Request req) throws AGSException {
    UserStoreRequest request = (UserStoreRequest)req;
    UserStoreResponse response = new UserStoreResponse();
    TreeMap<String, User> users = load();
    User stored = request.userName == null ? null : users.get(request.userName);
    switch (request.type) {
      case INITIALIZE:
        init(request.props);
        break;
      case ADD_USER:
        if (users.containsKey(request.user.getUsername())) {
          throw new AGSException(AgsadminLogCode.USER_ALREADY_EXISTS.params(request.user.getUsername()).message());
        }
        users.put(request.user.getUsername(), request.user);
        save(users);
        break;
      case UPDATE_USER:
      case DELETE_USER:
        String name = request.user == null ? request.userName : request.user.getUsername();
        if (users.remove(name) == null) {
          throw new AGSException(AgsadminLogCode.USER_DOES_NOT_EXIST.params(name).message());
        }
        if (request.user != null) {
          users.put(name, request.user);
        }
        save(users);
        break;
      case GET_USER:
        response.user = stored == null ? null : new User(stored.getUsername(), null);
        break;
      case GET_TOTAL_USERS:
        response.totalUsers = users.size();
        break;
      case GET_ALL_USERS_WITH_FILTER:
        StringBuilder regex = new StringBuilder();
        for (char c : request.filter.toCharArray()) {
          regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
        }
        Pattern filter = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
        for (String user : users.keySet()) {
          if (filter.matcher(user).find()) {
            if (response.listOfUsers.size() == request.maxCount) {
              response.hasMore = true;
              break;
            }
            response.listOfUsers.add(new User(user, null));
          }
        }
        break;
      case GET_ALL_USERS_PAGED:
        List<String> names = new ArrayList<String>(users.keySet());
        int end = Math.min(names.size(), request.startIndex + request.pageSize);
        for (int i = request.startIndex; i < end; i++) {
          response.listOfUsers.add(new User(names.get(i), null));
        }
        response.hasMore = end < names.size();
        break;
      case VALIDATE_USER:
        response.isUserValid = stored != null && stored.getPassword() != null && stored.getPassword().equals(request.password);
        break;
      default:
        // IS_READ_ONLY: users can be added, updated and deleted
        break;
    }
    return response;
  }

  @SuppressWarnings("unchecked")
  private TreeMap<String, User> load() throws AGSException {
    if (!file.exists()) {
      return new TreeMap<String, User>(String.CASE_INSENSITIVE_ORDER);
    }
    try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
      return (TreeMap<String, User>)in.readObject();
    } catch (Exception e) {
      throw new AGSException(e);
    }
  }

  private void save(TreeMap<String, User> users) throws AGSException {
    try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
      out.writeObject(users);
    } catch (Exception e) {
      throw new AGSException(e);
    }
  }

  @Override
  public String getID() {
    return id;
  }

  @Override
  public void shutdown() throws RemoteException {
    unexportObject(this, true);
  }
}
