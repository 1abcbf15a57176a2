// Stand-in for the host platform's metadata kinds (not rebuilt).
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form, Entity
}
