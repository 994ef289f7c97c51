/*
 * Callbacks that report a value piece by piece: primitives, struct start and end, and array start,
 * empty case and end. Serializer turns them into bytes and SignatureProcessor into a signature;
 * both keep nesting state, so every start needs its end.
 */
package com.ibm.lf.cadk.unibus;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

interface Processor
{
    public void primitiveValue(Serializable obj) throws TypeException, ParsingException;
    public void structureStart(Serializable obj, List<Field> fields) throws ParsingException;
    public void structureEnd(Serializable obj) throws ParsingException;
    public void arrayStart(List<? extends Serializable> obj) throws ParsingException;
    public boolean arrayNext() throws ParsingException;
    /**
     * Between arrayStart and arrayEnd of an array without elements; template stands for its element.
     */
    public void arrayEmpty(Serializable template) throws TypeException, ParsingException;
    public void arrayEnd() throws ParsingException;
}
