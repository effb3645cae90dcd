package io.realm;

/**
 * Stand-in for the obfuscated Realm listener interface io.realm.d_2 that MainActivity implements;
 * no served artifact holds that name and nothing else of Realm is used. Its only member is the
 * a(Object) MainActivity overrides.
 */
public interface d_2 {
    void a(Object value);
}
