package mivadex.v0;

import mivadex.Parameters;

/**
 * Base for validated data objects. It keeps one attribute list per tag slot, carried from one
 * validation of that tag to the next.
 */
public abstract class DataObjectRoot {

   // avem un singur validator pentru a contoriza erorile
   ValidatorImpl _validator;
  
   Parameters _params;
   
   DataObjectRoot _parent;
   
   Object[] _attribFullList;
   
   public DataObjectRoot(ValidatorImpl validator, DataObjectRoot parent, int nrTag) {
      
      _validator = validator;
      
      _parent = parent;
      
      setParams();
      
      // A count of 0 is raised to 1, so slot 0 always exists.
      if (nrTag == 0) nrTag = 1;
      
      _attribFullList = new Object[nrTag];
      
      for (int i = 0; i < nrTag; i++) {
         _attribFullList[i] = null;
      }
   }
   
   public DataObjectRoot(ValidatorImpl validator, DataObjectRoot parent) {
      this(validator, parent, 1);
   }
   
   // pregateste validatorul cu lista de atribute retinuta pentru tagul dat
   protected void startValidation(int idTag) {
      // Passes the list saved by the last endValidation for this tag, or null the first time.
      _validator.initializeAtribList(_attribFullList[idTag]);
   }
   
   // citeste si verifica atributele tagului
   public abstract void checkTag(int idTag);
   
   // regulile care leaga atributele intre ele
   public abstract void aggregation(int idTag);
   
   protected void endValidation(int idTag) {
      Object fullList = _validator.finalizeAttribCheck();
      // A null result leaves the previously saved list in place.
      if (fullList != null) _attribFullList[idTag] = fullList;   
   }
   
   public void setParent(DataObjectRoot parent) {
      
      _parent = parent;
      
   }
   
   /**
    * Called from the constructor, so _validator must already be assigned.
    */
   public void setParams() {
      _params = (Parameters)_validator.getParams();
      
      _params._indexOfPair = _validator._info._indexOfPair;
      
   }
}
