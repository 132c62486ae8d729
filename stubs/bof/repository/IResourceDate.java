// Stand-in for the host platform's IResourceDate: a resource that carries its dates.
package bof.repository;

public interface IResourceDate
{
}
