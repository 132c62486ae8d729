package bof.catalogtree;

/**
 * Finds the resources a resource of one type relies on; registered by the platform's modules.
 */
public interface IGetRelyResource
{
}
