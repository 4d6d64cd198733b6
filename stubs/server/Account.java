// Stand-in for the game server, which can't be had: only what the client's own protocol needs.
package server;

/** A registered account (or the public one) and its three role slots, held in memory. */
final class Account {
    final int id;
    final String name;
    final String password;
    final Role[] slots = new Role[3];

    Account(int id, String name, String password) {
        this.id = id;
        this.name = name;
        this.password = password;
    }
}
