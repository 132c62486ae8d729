package bof.catalogtree;

/**
 * A resource whose access is governed by resource permissions.
 */
public interface ISecurityResource
{
}
