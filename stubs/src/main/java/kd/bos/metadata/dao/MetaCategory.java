/* Stands in for the platform's kd.bos.metadata.dao.MetaCategory: the kinds of metadata. */
package kd.bos.metadata.dao;

public enum MetaCategory {
    Entity
}
