// Stand-in for the host platform's IFunction: a function right such as BIZVIEWMANAGER.
package bof.user;

public interface IFunction
{
}
