package bof.catalogtree;

/**
 * The platform's security module, handed to CatalogTreeModule by its host.
 */
public interface ISecurityModule
{
}
